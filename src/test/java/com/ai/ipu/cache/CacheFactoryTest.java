/*
 * Checks CacheFactory against the ipu-cache.xml on the test class path. Redis caches are created
 * afresh on each call and give their pooled connection back on close. A memcache cache is shared
 * under its name until it is closed. Client type names are matched without regard to case, and
 * isIpuCache reports whether a name is configured.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.*;

import com.ai.ipu.cache.CacheFactory.CacheType;
import com.ai.ipu.cache.mem.impl.WadeMemCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisCache;

import org.junit.Test;

import redis.clients.jedis.JedisPool;

public class CacheFactoryTest {

    @Test
    public void jedisCacheIsNewOnEachCallAndCloseReturnsItsConnection() throws Exception {
        // "redis"未配置type，按redis处理
        ICache first = CacheFactory.getCache("redis");
        ICache second = CacheFactory.getCache(CacheType.redis, "redis");
        assertTrue(first instanceof JedisCache);
        assertNotSame(first, second);
        JedisPool pool = RedisCacheFactory.getJedisPool("redis");
        // The active count is read first so the check does not depend on connections borrowed by
        // anything else.
        int active = pool.getNumActive();
        CacheFactory.close("redis", first);
        CacheFactory.close("redis", second);
        // Each close returns one connection to the pool, so for example 5 active becomes 3.
        assertEquals(active - 2, pool.getNumActive());
    }

    @Test
    public void memCacheIsKeptUntilClosed() throws Exception {
        ICache cache = CacheFactory.getCache("mem");
        assertTrue(cache instanceof WadeMemCache);
        // Asking again by name, with the type given, returns the very instance already held.
        assertSame(cache, CacheFactory.getCache(CacheType.wadeMem, "mem"));
        CacheFactory.close("mem", cache);
        ICache next = CacheFactory.getCache("mem");
        // Closing drops the held instance, so the next call builds a new one.
        assertNotSame(cache, next);
        CacheFactory.close("mem", next);
    }

    @Test
    public void clientTypeIgnoresCase() throws Exception {
        // redis2配置为jedis，cluster2配置为jedisCluster
        for (String name : new String[] {"redis2", "cluster2"}) {
            ICache cache = CacheFactory.getCache(name);
            // A put and get round trip shows each differently cased client type was resolved to a
            // working client.
            assertTrue(cache.put("case", name));
            assertEquals(name, cache.get("case"));
            CacheFactory.close(name, cache);
        }
    }

    @Test
    public void isIpuCache() throws Exception {
        assertTrue(CacheFactory.isIpuCache("redis"));
        assertTrue(CacheFactory.isIpuCache("mem"));
        assertFalse(CacheFactory.isIpuCache("nosuch"));
    }
}
