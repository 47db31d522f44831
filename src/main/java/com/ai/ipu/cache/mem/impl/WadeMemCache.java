/*
 * Adapts an IMemCache client to ICache by turning every key into its toString() form, so keys of
 * different classes with the same text share one entry. Results and exceptions from the client
 * pass straight through.
 */
package com.ai.ipu.cache.mem.impl;

import com.ai.ipu.cache.ICache;
import com.ailk.cache.memcache.interfaces.IMemCache;

/**
 * memcache实现，键取其toString()
 */
public class WadeMemCache implements ICache {
    private IMemCache memCache;//memcache客户端

    public WadeMemCache(IMemCache memCache) {
        this.memCache = memCache;
    }

    @Override
    public boolean put(Object key, Object value) throws Exception {
        // A null key throws NullPointerException from toString() before the client is reached.
        return this.memCache.set(key.toString(), value);
    }

    @Override
    public Object get(Object key) throws Exception {
        return this.memCache.get(key.toString());
    }

    @Override
    public boolean remove(Object key) throws Exception {
        return this.memCache.delete(key.toString());
    }

    /**
     * 清空memcache服务器上的全部内容
     */
    @Override
    public void clear() throws Exception {
        this.memCache.flushAll();
    }
}
