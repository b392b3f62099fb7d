// Stand-in for the host platform's DynamicObjectType: the properties and entries of an entity or an entry row, from src/main/resources/rsa-metadata.json.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DynamicObjectType {
    private final String name;
    private final Set<String> properties;
    private final Map<String, DynamicObjectType> entries;

    public DynamicObjectType(String name, Collection<String> properties, Map<String, DynamicObjectType> entries) {
        this.name = name;
        this.properties = new HashSet<>(properties);
        this.entries = entries;
    }

    public String getName() {
        return name;
    }

    public boolean hasProperty(String property) {
        return properties.contains(property);
    }

    /** The row type of an entry of this type, or null where the name is no entry. */
    public DynamicObjectType getEntryType(String entry) {
        return entries.get(entry);
    }
}
