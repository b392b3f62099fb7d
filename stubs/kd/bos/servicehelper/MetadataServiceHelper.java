// Stand-in for the host platform's MetadataServiceHelper: the entities of src/main/resources/rsa-metadata.json.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.entityType(entityName);
    }
}
