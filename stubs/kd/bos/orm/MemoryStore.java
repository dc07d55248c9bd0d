package kd.bos.orm;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Stand-in of the host platform's business database: records kept in memory per entity, keyed by
 * the text of their id. Records go in and come out as copies, references as their keys.
 */
public final class MemoryStore {
    private static final Map<String, Map<String, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, Map<String, DynamicObject>> CACHE = new LinkedHashMap<>();

    private MemoryStore() {
    }

    /** Stores a copy of the record, giving it a new key first when it has none. */
    public static synchronized void put(DynamicObject record) {
        if (isEmptyKey(record.getPkValue())) {
            record.set("id", DBServiceHelper.genGlobalLongId());
        }
        String entity = record.getDataEntityType().getName();
        DATA.computeIfAbsent(entity, name -> new LinkedHashMap<>()).put(text(record.getPkValue()), record.copy());
        evict(entity);
    }

    /** The record as the cache holds it: read once, then kept until the entity is written or evicted. */
    public static synchronized DynamicObject cached(String entity, Object id) {
        DynamicObject record = CACHE.computeIfAbsent(entity, name -> new LinkedHashMap<>())
                .computeIfAbsent(text(id), key -> find(entity, id));
        return record == null ? null : record.copy();
    }

    public static synchronized void evict(String entity) {
        CACHE.remove(entity);
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject record = DATA.getOrDefault(entity, Map.of()).get(text(id));
        return record == null ? null : record.copy();
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> records = new ArrayList<>();
        DATA.getOrDefault(entity, Map.of()).values().forEach(record -> records.add(record.copy()));
        return records;
    }

    public static synchronized boolean remove(String entity, Object id) {
        evict(entity);
        return DATA.getOrDefault(entity, new LinkedHashMap<>()).remove(text(id)) != null;
    }

    public static synchronized Map<String, List<Map<String, Object>>> dump() {
        Map<String, List<Map<String, Object>>> dump = new LinkedHashMap<>();
        DATA.forEach((entity, records) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            records.values().forEach(record -> rows.add(record.toMap()));
            dump.put(entity, rows);
        });
        return dump;
    }

    public static synchronized void clear() {
        DATA.clear();
        CACHE.clear();
    }

    private static boolean isEmptyKey(Object key) {
        String text = text(key);
        return text == null || text.isEmpty() || "0".equals(text);
    }

    /** A value as the text it compares by: booleans as "1"/"0", a record as its key. */
    public static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
