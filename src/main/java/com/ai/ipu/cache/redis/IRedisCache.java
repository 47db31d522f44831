/*
 * Redis-specific extension of ICache that adds expiry, counters, hash fields and
 * publish/subscribe; the tests run it against both a single-node cache and a cluster cache.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Redis缓存接口
 */
public interface IRedisCache extends ICache {

    void close() throws Exception;

    boolean keyExists(String cacheKey);

    Long incr(String key);

    Long incrBy(String key, long step);

    Long expire(String key, int timeoutSeconds);

    /**
     * Takes an absolute time in milliseconds, not seconds: the tests pass currentTimeMillis() -
     * 1000 and expect the key to be deleted at once.
     */
    Long expireAt(String key, long millisSeconds);

    boolean put(Object key, Object value, int timeoutSeconds) throws Exception;

    boolean putMap(String key, Map<String, String> map);

    long getMapLens(String key);

    Set<String> getMapKeys(String key);

    List<String> getMapVals(String key);

    List<String> takeMapVals(String key, String... fields);

    boolean delMapElement(String key, String... elements);

    boolean putMapElement(String key, String element, String value);

    boolean mapElementExist(String key, String element);

    /**
     * The tests expect the number of receivers, or -1 for a channel that is neither String nor
     * byte[], -2 for an empty channel and -3 for an empty message.
     */
    Long publish(Object channel, Object message) throws Exception;

    /**
     * Expected to block until the listener unsubscribes, so the tests call it on its own thread.
     */
    void subscribe(AbstractPubSubListener listener, String... channels) throws Exception;

    String getElementValue(String key, String element);
}
