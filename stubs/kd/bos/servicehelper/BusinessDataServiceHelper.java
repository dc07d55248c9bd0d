package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's record loading over the in-memory store. Every field is
 * loaded, whatever the selected names; loads return copies.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return MemoryStore.all(entity).stream().filter(record -> QFilter.matchesAll(filters, record))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = MemoryStore.find(entity, pk);
        if (record == null) {
            throw new KDBizException("no " + entity + " record with id " + pk);
        }
        return record;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return MemoryStore.cached(entity, pk);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return ORM.create().newDynamicObject(entity);
    }

    public static void removeCache(DynamicObjectType type) {
        MemoryStore.evict(type.getName());
    }
}
