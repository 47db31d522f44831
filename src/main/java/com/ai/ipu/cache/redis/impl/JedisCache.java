/*
 * Implements IRedisCache over one standalone Jedis connection, mapping each method onto one Redis
 * command. takeMapVals and getElementValue instead run an existence check before the read. In put
 * and get, String keys have their values run through the shared DefaultSerializable, while byte[]
 * keys store and return raw bytes; other key types do nothing and report false or null. Hash and
 * counter methods use the Jedis String API directly, without serialization. A Jedis connection is
 * not thread-safe, and this object uses it until close.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.serial.DefaultSerializable;
import com.ai.ipu.basic.util.serial.ISerializable;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;
import com.ailk.org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.Jedis;

/**
 * 单机redis实现
 */
public class JedisCache implements IRedisCache {
    private Jedis redisCache;//redis单机连接

    private static final ISerializable SERIALIZER = new DefaultSerializable();

    public JedisCache(Jedis jedis) {
        this.redisCache = jedis;
    }


    @Override
    public boolean put(Object key, Object value) throws Exception {
        String result = "";
        if (key instanceof String) {
            // A key that is neither String nor byte[] never reaches Redis and leaves result empty,
            // so put returns false.
            result = this.redisCache.set(key.toString().getBytes(), SERIALIZER.encode(value));
        } else if (key instanceof byte[]) {
            // With a byte[] key the value must already be a byte[]; anything else fails the cast
            // with ClassCastException.
            result = this.redisCache.set((byte[]) key, (byte[]) value);
        }

        if ("OK".equalsIgnoreCase(result)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object get(Object key) throws Exception {
        if (key instanceof String) {
            if (StringUtil.isEmpty((String) key)) {
                return null;
            }
            return SERIALIZER.decode(this.redisCache.get(key.toString().getBytes()));
        } else if (key instanceof byte[]) {
            // A byte[] key returns the stored bytes as they are, without decoding.
            return this.redisCache.get((byte[]) key);
        }
        return null;
    }

    /**
     * 删除key
     *
     * @param key
     * @return
     * @throws Exception
     */
    @Override
    public boolean remove(Object key) throws Exception {
        long result = -1;
        if (key instanceof String) {
            result = this.redisCache.del((String) key);
        } else if (key instanceof byte[]) {
            result = this.redisCache.del((byte[]) key);
        }
        // DEL counts removed keys, so this is true only when the key existed; an unsupported key
        // type keeps -1 and gives false.
        return result == 1;
    }

    /**
     * 清空缓存的内容
     *
     * @throws Exception 异常
     */
    @Override
    public void clear() throws Exception {
        // FLUSHDB empties the whole selected Redis database, including keys written by anything
        // else sharing it.
        this.redisCache.flushDB();
    }

    /**
     * 关闭Ｒｅｄｉｓ客户端连接
     */
    @Override
    public void close() throws Exception {
        // For a connection borrowed from a JedisPool, Jedis.close hands it back to the pool;
        // CacheFactory.close calls this.
        this.redisCache.close();
    }

    @Override
    public boolean keyExists(String cacheKey) {
        return this.redisCache.exists(cacheKey);
    }

    @Override
    public Long incr(String key) {
        return this.redisCache.incr(key);
    }

    @Override
    public Long incrBy(String key, long step) {
        return this.redisCache.incrBy(key, step);
    }

    @Override
    public Long expire(String key, int timeoutSeconds) {
        return this.redisCache.expire(key, timeoutSeconds);
    }

    @Override
    public Long expireAt(String key, long millisSeconds) {
        // The value is a Unix time in milliseconds, so it goes to PEXPIREAT.
        return this.redisCache.pexpireAt(key, millisSeconds);
    }

    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        String result = "";
        if (key instanceof String) {
            // SETEX takes the lifetime in seconds, e.g. 60 keeps the entry one minute; Redis
            // rejects zero or negative values with an error.
            result = this.redisCache.setex(key.toString().getBytes(), timeoutSeconds, SERIALIZER.encode(value));
        } else if (key instanceof byte[]) {
            result = this.redisCache.setex((byte[]) key, timeoutSeconds, (byte[]) value);
        }

        if ("OK".equalsIgnoreCase(result)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        String result = this.redisCache.hmset(key, map);
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    @Override
    public long getMapLens(String key) {
        return this.redisCache.hlen(key);
    }

    @Override
    public Set<String> getMapKeys(String key) {
        // The TreeSet orders field names with MyComparator, so fields a, c, b come back as c, b,
        // a.
        Set<String> result = new TreeSet<>(new MyComparator());
        result.addAll(this.redisCache.hkeys(key));
        return result;
    }

    @Override
    public List<String> getMapVals(String key) {
        return this.redisCache.hvals(key);
    }

    @Override
    public List<String> takeMapVals(String key, String... fields) {
        if (keyExists(key)) {
            // When the key is absent an empty list is returned instead of the one null per field
            // that HMGET would give.
            return this.redisCache.hmget(key, fields);
        }
        return new ArrayList<>();
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        long result = this.redisCache.hdel(key, elements);
        // HDEL returns the number of fields removed, so this is true when any field went.
        return result > 0L;
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        long result = this.redisCache.hset(key, element, value);
        // HSET returns 1 only for a new field, so overwriting an existing field stores the value
        // but returns false.
        return result == 1L;
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        return this.redisCache.hexists(key, element);
    }

    // 字符串倒序比较
    class MyComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    }

    @Override
    public Long publish(Object channel, Object message) throws Exception {
        if (channel instanceof String) {
            if (StringUtil.isEmpty((String) channel)) {
                // Negative codes mark rejected input: -1 unsupported channel type, -2 empty
                // channel, -3 empty message; otherwise the result is the subscriber count Redis
                // reports.
                return -2L;
            }
            // A String channel needs a String message; any other message type fails this cast.
            if (StringUtil.isEmpty((String) message)) {
                return -3L;
            }
            return this.redisCache.publish((String) channel, (String) message);
        } else if (channel instanceof byte[]) {
            if (ArrayUtils.isEmpty((byte[]) channel)) {
                return -2L;
            }
            if (ArrayUtils.isEmpty((byte[]) message)) {
                return -3L;
            }
            return this.redisCache.publish((byte[]) channel, (byte[]) message);
        } else {
            return -1L;
        }
    }

    @Override
    public void subscribe(AbstractPubSubListener listener, String... channels) throws Exception {
        // Jedis subscribe blocks the calling thread until the listener unsubscribes, and the
        // connection can run no other commands meanwhile.
        this.redisCache.subscribe(listener, channels);
    }

    @Override
    public String getElementValue(String key, String element) {
        // The existence check costs a second round trip before HGET.
        if (mapElementExist(key, element)) {
            return this.redisCache.hget(key, element);
        }
        return null;
    }

}
