package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the host platform's direct save: stores the records, new ones under a new key.
 */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] records) {
        Object[] ids = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            MemoryStore.put(records[i]);
            ids[i] = records[i].getPkValue();
        }
        return ids;
    }
}
