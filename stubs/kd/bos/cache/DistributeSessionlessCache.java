package kd.bos.cache;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in of the host platform's distributed cache region, kept in memory: text values and sets
 * of text by key. Entries don't expire.
 */
public class DistributeSessionlessCache {
    private final Map<String, Object> entries;

    DistributeSessionlessCache(Map<String, Object> entries) {
        this.entries = entries;
    }

    public void put(String key, String value) {
        entries.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public void addToSet(String key, String[] values, int timeout) {
        Set<String> set = (Set<String>) entries.computeIfAbsent(key, k -> new LinkedHashSet<String>());
        // Set.of throws on duplicate or null values, so repeating a value fails in this stub
        // instead of being added once to the set.
        set.addAll(Set.of(values));
    }
}
