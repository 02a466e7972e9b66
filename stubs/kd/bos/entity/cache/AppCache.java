/*
 * Stand-in for the host platform's AppCache: one in-memory cache per application name.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appName) {
        Map<String, Object> cache = CACHES.computeIfAbsent(appName, name -> new ConcurrentHashMap<>());
        return cache::put;
    }
}
