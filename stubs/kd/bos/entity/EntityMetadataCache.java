// Stand-in for the host platform's EntityMetadataCache: the entities of src/main/resources/rsa-metadata.json.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.entityType(entityName);
    }
}
