// Stand-in for the host platform's MainEntityType: an entity of src/main/resources/rsa-metadata.json with its display name.
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final LocaleString displayName;

    public MainEntityType(String name, String displayName, Collection<String> properties, Map<String, DynamicObjectType> entries) {
        super(name, properties, entries);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
