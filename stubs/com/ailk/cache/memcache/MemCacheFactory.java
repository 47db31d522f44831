package com.ailk.cache.memcache;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ailk.cache.memcache.interfaces.IMemCache;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

/**
 * 替身（stub）：外部memcache工厂，按ipu-cache.xml中该缓存的server建客户端，转交spymemcached。
 */
public class MemCacheFactory {
    private static final Map<String, IMemCache> CLIENTS = new HashMap<String, IMemCache>();

    private MemCacheFactory() {
    }

    public static synchronized IMemCache getCache(String cacheName) throws Exception {
        IMemCache cache = CLIENTS.get(cacheName);
        if (cache == null) {
            List<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>();
            for (Map<String, String> server : IpuCacheConfig.getCacheServers(cacheName)) {
                addresses.add(new InetSocketAddress(server.get("ip"), Integer.parseInt(server.get("port"))));
            }
            MemcachedClient client = new MemcachedClient(addresses);
            cache = new IMemCache() {
                public boolean set(String key, Object value) throws Exception {
                    return client.set(key, 0, value).get();
                }

                public Object get(String key) {
                    return client.get(key);
                }

                public boolean delete(String key) throws Exception {
                    return client.delete(key).get();
                }

                public void flushAll() throws Exception {
                    client.flush().get();
                }
            };
            CLIENTS.put(cacheName, cache);
        }
        return cache;
    }
}
