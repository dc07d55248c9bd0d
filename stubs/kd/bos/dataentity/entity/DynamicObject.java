package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the host platform's data entity: values by name with no schema. Dotted names walk
 * through references ("mallgoods.id"), "X_id" is the key of reference X, and a stored key turns
 * into the stored record when the metadata declares the field a reference.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            Object value = values.get(name.substring(0, name.length() - 3));
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            // An unknown name gives null in this stub; the platform's data entity throws for a
            // property its type doesn't have.
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object value = values.get(head);
        if ("id".equals(rest) && !(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject reference = getDynamicObject(head);
        return reference == null ? null : reference.get(rest);
    }

    public void set(String name, Object value) {
        values.put(name.endsWith("_id") ? name.substring(0, name.length() - 3) : name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value instanceof Boolean ? value.toString() : MemoryStore.text(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = MemoryStore.text(value);
        return text == null || text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        String text = MemoryStore.text(value);
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + name + " = " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String key = MemoryStore.text(value);
        if (key.isEmpty() || "0".equals(key)) {
            return null;
        }
        String reference = type.getReference(name);
        if (reference == null) {
            throw new IllegalStateException("field " + name + " of " + type.getName() + " is not a reference in its metadata");
        }
        DynamicObject record = MemoryStore.find(reference, value);
        if (record != null) {
            values.put(name, record);
        }
        return record;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(type.getEntryType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy in which references are kept as their keys: the form records are stored in. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            copy.values.put(name, value);
        });
        return copy;
    }

    /** The values as plain maps and lists, for printing. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.toMap()));
                value = rows;
            } else if (value instanceof DynamicObject || value instanceof Date || value instanceof Character) {
                value = MemoryStore.text(value);
            }
            map.put(name, value);
        });
        return map;
    }
}
