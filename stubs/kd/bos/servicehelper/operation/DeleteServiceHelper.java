package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the host platform's direct delete: removes the records with the given keys.
 */
public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int deleted = 0;
        for (Object pk : pks) {
            deleted += MemoryStore.remove(type.getName(), pk) ? 1 : 0;
        }
        return deleted;
    }
}
