// Stand-in for the host platform's BasedataEntityType: a base data entity of src/main/resources/rsa-metadata.json.
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String displayName, Collection<String> properties, Map<String, DynamicObjectType> entries) {
        super(name, displayName, properties, entries);
    }
}
