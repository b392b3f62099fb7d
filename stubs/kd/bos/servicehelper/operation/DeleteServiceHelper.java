// Stand-in for the host platform's DeleteServiceHelper: removes from the in-memory store what the filters match.
package kd.bos.servicehelper.operation;

import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }
}
