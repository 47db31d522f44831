package com.ailk.cache.memcache.interfaces;

/**
 * 替身（stub）：外部memcache客户端接口，只有WadeMemCache调用的方法。
 */
public interface IMemCache {
    boolean set(String key, Object value) throws Exception;

    Object get(String key) throws Exception;

    boolean delete(String key) throws Exception;

    void flushAll() throws Exception;
}
