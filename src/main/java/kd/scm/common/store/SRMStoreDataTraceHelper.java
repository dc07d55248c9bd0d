/*
 * Persists a batch of records in one call to the platform save service and adds no checks of its
 * own.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stores records.
 */
public final class SRMStoreDataTraceHelper {
    private SRMStoreDataTraceHelper() {
    }

    public static void saveStoreData(DynamicObject[] records) {
        SaveServiceHelper.save(records);
    }
}
