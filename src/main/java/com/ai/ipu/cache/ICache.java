/*
 * Common key-value contract that the memcache wrapper and the Redis caches implement; every
 * operation may throw.
 */
package com.ai.ipu.cache;

/**
 * 缓存接口：各类缓存都提供的操作
 */
public interface ICache {

    boolean put(Object key, Object value) throws Exception;

    Object get(Object key) throws Exception;

    boolean remove(Object key) throws Exception;

    void clear() throws Exception;
}
