// Stand-in for the host platform's database: the records of every entity, kept in memory as copies.
package kd.bos.host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static Map<String, Map<Long, DynamicObject>> tables;

    static {
        reset();
    }

    private MemoryStore() {
    }

    /** Empties the store, then puts back the records that the metadata ships (the bill types). */
    public static synchronized void reset() {
        tables = new HashMap<>();
        NEXT_ID.set(0);
        Metadata.records().forEach(MemoryStore::save);
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        Metadata.entityType(entityName);
        return tables.computeIfAbsent(entityName, k -> new TreeMap<>());
    }

    /** Stores a copy of the record; one without an id gets a new one, set on the record too. */
    public static synchronized void save(DynamicObject record) {
        long id = record.getLong("id");
        if (id == 0) {
            id = NEXT_ID.incrementAndGet();
            record.set("id", id);
        } else {
            NEXT_ID.accumulateAndGet(id, Math::max);
        }
        table(record.getDynamicObjectType().getName()).put(id, record.copy());
    }

    /** A copy of the record with that id, or null. */
    public static synchronized DynamicObject find(String entityName, Object pk) {
        DynamicObject record = pk == null ? null : table(entityName).get(Long.valueOf(pk.toString()));
        return record == null ? null : record.copy();
    }

    /** Copies of the records that meet every filter, by id. */
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        return table(entityName).values().stream()
                .filter(record -> matches(record, filters))
                .map(DynamicObject::copy)
                .collect(Collectors.toList());
    }

    private static boolean matches(DynamicObject record, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(record));
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        Map<Long, DynamicObject> table = table(entityName);
        int before = table.size();
        table.values().removeIf(record -> matches(record, filters));
        return before - table.size();
    }

    /** The number of an entity one of whose records refers to the record pk of the given entity. */
    public static synchronized Optional<String> referrerOf(String entityName, long pk) {
        return tables.entrySet().stream()
                .filter(table -> table.getValue().values().stream().anyMatch(record -> record.refersTo(entityName, pk)))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /** The store as it is now: records are never changed in place, so copying the tables is enough. */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> snapshot = new HashMap<>();
        tables.forEach((name, table) -> snapshot.put(name, new TreeMap<>(table)));
        return snapshot;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }
}
