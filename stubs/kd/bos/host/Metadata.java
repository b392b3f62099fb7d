// Stand-in for the host platform's metadata service: reads the project's entities, operations and shipped
// records from src/main/resources/rsa-metadata.json.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;

public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, JsonNode> OPERATIONS = new HashMap<>();
    private static final JsonNode RECORDS;

    static {
        try (InputStream in = Metadata.class.getResourceAsStream("/rsa-metadata.json")) {
            JsonNode root = new ObjectMapper().readTree(in);
            root.get("entities").fields().forEachRemaining(e -> TYPES.put(e.getKey(), newType(e.getKey(), e.getValue())));
            root.get("operations").forEach(op -> OPERATIONS.put(op.get("entity").asText() + "/" + op.get("key").asText(), op));
            RECORDS = root.get("records");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Metadata() {
    }

    private static MainEntityType newType(String name, JsonNode entity) {
        List<String> fields = names(entity.get("fields"));
        fields.add("id");
        Map<String, DynamicObjectType> entries = new HashMap<>();
        entity.path("entries").fields().forEachRemaining(e ->
                entries.put(e.getKey(), new DynamicObjectType(e.getKey(), names(e.getValue()), new HashMap<>())));
        String displayName = entity.get("name").asText();
        return entity.path("basedata").asBoolean() ? new BasedataEntityType(name, displayName, fields, entries)
                : new MainEntityType(name, displayName, fields, entries);
    }

    private static List<String> names(JsonNode array) {
        List<String> names = new ArrayList<>();
        array.forEach(node -> names.add(node.asText()));
        return names;
    }

    public static MainEntityType entityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("no entity " + entityName + " in rsa-metadata.json");
        }
        return type;
    }

    /** The operation's binding: its built-in action and the plug-in classes bound to it. */
    public static JsonNode operation(String entityName, String operationKey) {
        JsonNode operation = OPERATIONS.get(entityName + "/" + operationKey);
        if (operation == null) {
            throw new IllegalArgumentException("no operation " + operationKey + " on " + entityName + " in rsa-metadata.json");
        }
        return operation;
    }

    /** New copies of the records that the metadata ships, such as the bill types. */
    public static List<DynamicObject> records() {
        List<DynamicObject> records = new ArrayList<>();
        RECORDS.fields().forEachRemaining(table -> table.getValue().forEach(node -> {
            DynamicObject record = new DynamicObject(entityType(table.getKey()));
            // Each shipped value is kept as its JSON text, where the platform keeps values typed
            // by property; an id of 3 is stored as a string and parsed by getLong.
            node.fields().forEachRemaining(field -> record.set(field.getKey(), field.getValue().asText()));
            records.add(record);
        }));
        return records;
    }
}
