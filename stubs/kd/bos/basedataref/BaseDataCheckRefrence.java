// Stand-in for the host platform's BaseDataCheckRefrence: finds the stored records that refer to base data.
package kd.bos.basedataref;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.host.MemoryStore;

public class BaseDataCheckRefrence {
    /** For each given id that a stored record of any entity refers to: that id and the referring entity. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType entityType, Object[] pkValues) {
        Map<Object, BaseDataCheckRefrenceResult> results = new LinkedHashMap<>();
        for (Object pkValue : pkValues) {
            long pk = ((Number) pkValue).longValue();
            MemoryStore.referrerOf(entityType.getName(), pk).ifPresent(refEntity ->
                    results.put(pkValue, new BaseDataCheckRefrenceResult(new BaseDataRefenceKey(pkValue, refEntity))));
        }
        return results;
    }
}
