// Stand-in for the host platform's BusinessDataServiceHelper: every form loads copies of the records of the
// in-memory store, found by id or by filter; the selected properties are not narrowed.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.entityType(entityName));
    }

    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        return Arrays.stream(pkIds).map(pk -> MemoryStore.find(type.getName(), pk))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.find(type.getName(), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.find(entityName, pk);
    }

    /**
     * This stub keeps no cache: each FromCache method reads the store directly, so it sees the
     * latest save just as its uncached form does.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return MemoryStore.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, String entityName) {
        return byId(Arrays.asList(load(pkIds, Metadata.entityType(entityName))));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(MemoryStore.find(entityName, filters));
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> records) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        records.forEach(record -> map.put(record.getPkValue(), record));
        return map;
    }
}
