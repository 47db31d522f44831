/*
 * Runs the shared Redis cases against the single-node "redis" cache and checks that clear empties
 * its database.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.*;

import org.junit.Test;

public class JedisCacheTest extends AbstractRedisCacheTest {

    @Override
    protected String cacheName() {
        return "redis";
    }

    @Test
    public void clearEmptiesTheDatabase() throws Exception {
        assertTrue(cache instanceof JedisCache);
        cache.put("k1", "v");
        // clear removes everything in the database, not only the keys this test wrote.
        cache.clear();
        assertFalse(cache.keyExists("k1"));
    }
}
