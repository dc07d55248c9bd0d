package kd.bos.cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host platform's cache factory: every region of the distributed cache lives in
 * this process's memory.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new DistributeSessionlessCache(REGIONS.computeIfAbsent(region, name -> new ConcurrentHashMap<>()));
    }

    /** Region to key to value, for printing. */
    public static Map<String, Map<String, Object>> dump() {
        Map<String, Map<String, Object>> dump = new TreeMap<>();
        REGIONS.forEach((region, entries) -> dump.put(region, new TreeMap<>(entries)));
        return dump;
    }

    public static void clear() {
        REGIONS.clear();
    }
}
