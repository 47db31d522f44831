/*
 * Hands out ICache instances by cache name, picking the implementation from IpuCacheConfig. A
 * redis cache with clientType Jedis, the default, gives a JedisCache on a newly borrowed
 * connection. Any other redis clientType gives a JedisClusterCache, and wadeMem wraps a
 * MemCacheFactory cache. Lookups first read the shared synchronized map without locking, then
 * create under the class lock with a second check. Cluster and wadeMem caches stay in the map and
 * are reused, while standalone Jedis caches are never stored, so each lookup builds a new one that
 * the caller passes to close.
 */
package com.ai.ipu.cache;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.mem.impl.WadeMemCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisCache;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;
import com.ailk.cache.memcache.MemCacheFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 缓存工厂
 */
public class CacheFactory {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(CacheFactory.class);
    /**
     * Keyed by cache name; holds only the caches getCache chose to keep, and close removes
     * entries.
     */
    private static Map<String, ICache> caches = Collections.synchronizedMap(new HashMap<String, ICache>());

    public static final String DEFAULT_CACHE_NAME = "redis";

    private CacheFactory() {
    }

    public enum CacheType {
        mem, redis, jvm, wadeMem
    }

    public static ICache getCache(CacheType type, String cacheName)
            throws Exception {
        ICache cache = caches.get(cacheName);
        if (null == cache) {
            // The null read is passed on, so the private overload re-reads the map once it holds
            // the lock.
            cache = getCache(cache, type, cacheName);
        }
        return cache;
    }

    public static ICache getCache(String cacheName)
            throws Exception {
        String cacheType = IpuCacheConfig.getCacheType(cacheName);
        // A name with no configured type is treated as redis, so with the default clientType it
        // yields a standalone JedisCache.
        cacheType = cacheType == null ? DEFAULT_CACHE_NAME : cacheType;
        // valueOf is case-sensitive and throws IllegalArgumentException for any string that is not
        // exactly an enum constant, e.g. "Redis" or "wademem".
        return getCache(CacheType.valueOf(cacheType), cacheName);
    }

    private static ICache createCache(CacheType type, String cacheName)
            throws Exception {
        switch (type) {

            case redis:
                if ("Jedis".equalsIgnoreCase(IpuCacheConfig
                        .getCacheDefaultAttr(cacheName, "clientType", "Jedis"))) {
                    return new JedisCache(RedisCacheFactory.getJedis(cacheName));
                } else {
                    return new JedisClusterCache(
                            RedisCacheFactory.getJedisCluster(cacheName));
                }
            case wadeMem:
                return new WadeMemCache(MemCacheFactory.getCache(cacheName));
        }
        // mem and jvm have no case in the switch, so they reach here and produce null.
        return null;
    }

    public static boolean isIpuCache(String cacheName) throws Exception {
        Map<String, Object> cacheEntity = IpuCacheConfig
                .getCacheEntity(cacheName);
        // True only when the name has a non-empty configuration entry.
        return cacheEntity != null && !cacheEntity.isEmpty();
    }

    /**
     * 关闭Jedis连接；其他缓存从缓存表中移除，集群缓存同时关闭连接
     *
     * @param cacheName 缓存名
     * @param cache     缓存接口
     */
    public static void close(String cacheName, ICache cache) throws Exception {
        if (cache == null) {
            return;
        }
        // A JedisCache is closed but was never in the map. Other caches are removed from the map,
        // and a JedisClusterCache is closed as well.
        if( cache instanceof JedisCache ){
        	((JedisCache)cache).close();
        }else{
        	if (caches != null && !caches.isEmpty()) {
        		caches.remove(cacheName);
	        }
        	if (cache instanceof JedisClusterCache) {
        		((JedisClusterCache) cache).close();
        	}
        }
    }

    /**
     * 创建缓存；单机Jedis缓存不放入缓存表
     */
    private static ICache getCache(ICache cache, CacheType type, String cacheName)
            throws Exception {
        synchronized (CacheFactory.class) {
            // Another thread may have created the cache while this one waited for the lock.
            cache = cache != null ? cache : caches.get(cacheName);
            if (cache != null) {
                return cache;
            }
            cache = createCache(type, cacheName);
            // Uses the same clientType test as createCache, so exactly the standalone Jedis caches
            // skip the map.
            if (!type.equals(CacheType.redis) || !"Jedis".equalsIgnoreCase(IpuCacheConfig
                    .getCacheDefaultAttr(cacheName, "clientType", "Jedis"))) {
                caches.put(cacheName, cache);
                LOGGER.info("初始化缓存" + cacheName + "成功");
            }
            return cache;
        }
    }

}
