/*
 * Tests RedisCacheFactory directly. getJedis borrows from a per-name pool that is created once.
 * getJedis and getJedisCluster give null when the configured client type does not match. An
 * exhausted pool fails quickly instead of waiting. createJedisCluster rejects a name that has no
 * servers.
 */
package com.ai.ipu.cache.redis;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

public class RedisCacheFactoryTest {

    @Test
    public void connections() throws Exception {
        // try-with-resources closes the Jedis, which hands it back to the pool.
        try (Jedis jedis = RedisCacheFactory.getJedis("redis")) {
            assertEquals("PONG", jedis.ping());
        }
        // Two calls for one name return the same pool; different names get separate pools.
        assertSame(RedisCacheFactory.getJedisPool("redis"), RedisCacheFactory.getJedisPool("redis"));
        assertNotSame(RedisCacheFactory.getJedisPool("redis"), RedisCacheFactory.getJedisPool("redis2"));
        // clientType不符时返回null
        assertNull(RedisCacheFactory.getJedis("cluster"));
        assertNull(RedisCacheFactory.getJedisCluster("redis"));

        JedisCluster cluster = RedisCacheFactory.getJedisCluster("cluster");
        try {
            assertEquals("OK", cluster.set("direct", "1"));
            assertEquals("1", cluster.get("direct"));
            cluster.del("direct");
        } finally {
            // The caller owns the cluster from getJedisCluster and must close it.
            cluster.close();
        }
    }

    @Test
    public void exhaustedPoolFailsAtOnce() throws Exception {
        JedisPool pool = RedisCacheFactory.getJedisPool("redis");
        List<Jedis> borrowed = new ArrayList<Jedis>();
        try {
            // 默认poolSize为8
            while (pool.getNumActive() < 8) {
                borrowed.add(RedisCacheFactory.getJedis("redis"));
            }
            // Timing starts once all 8 connections are out, so the check measures how long the
            // failing borrow waits.
            long start = System.currentTimeMillis();
            try {
                RedisCacheFactory.getJedis("redis");
                fail("连接池已耗尽");
            } catch (JedisException expected) {
                // Failing within a second shows the borrow does not wait long for a connection to
                // be freed.
                assertTrue(System.currentTimeMillis() - start < 1000);
            }
        } finally {
            // Every borrowed connection is returned, so other tests sharing this pool are not
            // starved.
            for (Jedis jedis : borrowed) {
                jedis.close();
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void cacheWithoutServers() throws Exception {
        // "nosuch" has no configuration and therefore no servers.
        RedisCacheFactory.createJedisCluster("nosuch");
    }
}
