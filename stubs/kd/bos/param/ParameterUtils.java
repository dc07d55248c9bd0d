package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in of the host platform's parameter helpers: fills a record's unset fields with the
 * defaults of its metadata.
 */
public final class ParameterUtils {
    private ParameterUtils() {
    }

    public static Object createDefaultEntity(MainEntityType type, DynamicObject record) {
        for (String field : type.getFieldNames()) {
            String defaultValue = type.getDefaultValue(field);
            if (defaultValue != null && record.get(field) == null) {
                record.set(field, defaultValue);
            }
        }
        return record;
    }
}
