// Stand-in for the host platform's QueryServiceHelper, on the in-memory store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** The ids of the records found, at most top of them; the stand-in keeps them in id order. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        // Ignores orderBys, which the host sorts by.
        return MemoryStore.find(entityName, filters).stream().limit(top)
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
