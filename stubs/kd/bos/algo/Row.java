package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the host platform's data set row: values by column name (case ignored) or by
 * index from 0.
 */
public class Row {
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public Row(Map<String, Object> columns) {
        columns.forEach((name, value) -> {
            names.add(name.toLowerCase());
            values.add(value);
        });
    }

    public Object get(int index) {
        return values.get(index);
    }

    public Object get(String name) {
        int index = names.indexOf(name.toLowerCase());
        if (index < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + names);
        }
        return values.get(index);
    }

    public String getString(int index) {
        return MemoryStore.text(get(index));
    }

    public String getString(String name) {
        return MemoryStore.text(get(name));
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            map.put(names.get(i), values.get(i));
        }
        return map;
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
