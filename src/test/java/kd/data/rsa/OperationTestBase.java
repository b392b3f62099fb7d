package kd.data.rsa;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test starts on an empty store, as user 7.
 */
abstract class OperationTestBase {

    @BeforeEach
    void resetStore() {
        // Emptied before each test so counts and unfiltered loads see only this test's records;
        // user 7 is what tests expect as auditor, ackuser and operator.
        MemoryStore.reset();
        RequestContext.get().setCurrUserId(7L);
    }

    /** A new record of the entity with the given property and value pairs. */
    static DynamicObject record(String entity, Object... values) {
        // values alternate property name and value; an odd count throws
        // ArrayIndexOutOfBoundsException and a name that is not a String throws
        // ClassCastException.
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    static DynamicObject stored(String entity, Object... values) {
        return save(record(entity, values));
    }

    /** Stores the records, and returns the first. */
    static DynamicObject save(DynamicObject... records) {
        SaveServiceHelper.save(records);
        // At least one record is needed; an empty call throws after the save.
        return records[0];
    }

    /** Adds a row to the record's entry and returns the record. */
    static DynamicObject row(DynamicObject record, String entry, Object... values) {
        // The row type comes from the entry collection so the row fits that entry.
        DynamicObject row = new DynamicObject(record.getDynamicObjectCollection(entry).getDynamicObjectType());
        record.getDynamicObjectCollection(entry).add(fill(row, values));
        return record;
    }

    private static DynamicObject fill(DynamicObject record, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    static DynamicObject load(String entity, DynamicObject record) {
        // Looks up by the record's primary key, so the record must have been saved; tests read a
        // null result as deleted.
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), entity);
    }

    static int count(String entity) {
        return BusinessDataServiceHelper.loadFromCache(entity, (QFilter[]) null).size();
    }

    static DynamicObject billType(String number) {
        // Only id is selected, which is enough to set the bill type as a reference.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id",
                new QFilter[]{new QFilter("number", "=", number)});
    }
}
