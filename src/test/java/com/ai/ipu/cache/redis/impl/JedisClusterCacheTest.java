/*
 * Runs the shared Redis cases against the "cluster" cache. It checks that the factory returns one
 * shared instance until it is closed, and that keys spread over many slots round-trip. It also
 * checks that clear throws, and that a closed instance fails on use.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.*;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.IRedisCache;

import org.junit.Test;

import redis.clients.jedis.exceptions.JedisException;

public class JedisClusterCacheTest extends AbstractRedisCacheTest {

    @Override
    protected String cacheName() {
        return "cluster";
    }

    @Test
    public void keptUntilClosed() throws Exception {
        assertTrue(cache instanceof JedisClusterCache);
        assertSame(cache, CacheFactory.getCache("cluster"));
        // 不同槽位、分布在不同节点上的键
        for (int i = 0; i < 20; i++) {
            // Each put must succeed wherever the key's slot is hosted.
            assertTrue(cache.put("slot" + i, i));
        }
        for (int i = 0; i < 20; i++) {
            // The boxed Integer written above comes back equal to i.
            assertEquals(i, cache.get("slot" + i));
            assertTrue(cache.remove("slot" + i));
        }
        try {
            // clear must throw for a cluster; any Exception is accepted.
            cache.clear();
            fail("集群不支持clear");
        } catch (Exception expected) {
        }
        CacheFactory.close("cluster", cache);
        ICache next = CacheFactory.getCache("cluster");
        assertNotSame(cache, next);
        try {
            // After close, the old instance throws JedisException because its connections are
            // released.
            cache.keyExists("slot0");
            fail("关闭后集群连接已释放");
        } catch (JedisException expected) {
        }
        // The new instance replaces the closed one so the After method closes the cache that is
        // still open.
        cache = (IRedisCache) next;
    }
}
