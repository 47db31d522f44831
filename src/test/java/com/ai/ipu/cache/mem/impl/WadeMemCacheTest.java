/*
 * Runs a put, get, remove and clear cycle through the memcache cache configured as "mem", which
 * needs a reachable memcache server.
 */
package com.ai.ipu.cache.mem.impl;

import static org.junit.Assert.*;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WadeMemCacheTest {

    @Test
    public void putGetRemoveClear() throws Exception {
        ICache cache = CacheFactory.getCache("mem");
        assertTrue(cache instanceof WadeMemCache);
        List<String> value = Arrays.asList("a", "b");
        assertTrue(cache.put("m1", value));
        assertTrue(cache.put("m2", 2));
        assertEquals(value, cache.get("m1"));
        assertTrue(cache.remove("m1"));
        // The key is already gone, so a second delete reports false.
        assertFalse(cache.remove("m1"));
        assertNull(cache.get("m1"));
        cache.clear();
        // clear flushes the whole server, so m2 disappears even though it was never removed.
        assertNull(cache.get("m2"));
        // Closing lets the factory drop its held instance, so later tests start with a fresh one.
        CacheFactory.close("mem", cache);
    }
}
