/*
 * Cases shared by the single-node and cluster Redis caches; each subclass only names the cache to
 * test. Before each case the cache comes from CacheFactory and every key the cases touch is
 * deleted, so leftovers from an earlier run cannot change the results. After each case the cache
 * is handed back through CacheFactory.close. The cases cover values with expiry, counters, hash
 * fields, and publish/subscribe with its error codes.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.*;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 单机与集群共用的用例：值、键、哈希、发布订阅
 */
public abstract class AbstractRedisCacheTest {
    /**
     * Set in open and closed in close; a subclass may replace it inside a test, so close always
     * releases the current instance.
     */
    protected IRedisCache cache;

    /**
     * Must return a cache name configured in ipu-cache.xml with a Redis type.
     */
    protected abstract String cacheName();

    @Before
    public void open() throws Exception {
        cache = (IRedisCache) CacheFactory.getCache(cacheName());
        for (String key : new String[] {"k1", "k3", "t1", "t2", "n", "h"}) {
            cache.remove(key);
        }
        // k2 is only ever used as a byte[] key in values, so it is removed in that form.
        cache.remove("k2".getBytes());
    }

    @After
    public void close() throws Exception {
        CacheFactory.close(cacheName(), cache);
    }

    @Test
    public void values() throws Exception {
        HashMap<String, Integer> value = new HashMap<String, Integer>();
        value.put("n", 1);
        assertTrue(cache.put("k1", value));
        // The map comes back equal, not the same object, because it travels through the cache as
        // bytes.
        assertEquals(value, cache.get("k1"));
        assertNull(cache.get("k3"));
        // An empty key reads as null rather than failing.
        assertNull(cache.get(""));
        assertTrue(cache.put("k2".getBytes(), "raw".getBytes()));
        assertArrayEquals("raw".getBytes(), (byte[]) cache.get("k2".getBytes()));
        // A key that is neither String nor byte[] is refused with false rather than an exception.
        assertFalse(cache.put(42, "other key type"));
        assertTrue(cache.remove("k1"));
        assertFalse(cache.remove("k1"));
        assertTrue(cache.remove("k2".getBytes()));

        // t1 is written with a 1-second timeout; t2 is given one afterwards through expire, which
        // returns 1 because the key exists.
        assertTrue(cache.put("t1", "v", 1));
        assertTrue(cache.put("t2", "v"));
        assertEquals(Long.valueOf(1), cache.expire("t2", 1));
        assertEquals("v", cache.get("t1"));
        // 1.5 seconds is past both 1-second timeouts, so both keys must be gone.
        Thread.sleep(1500);
        assertNull(cache.get("t1"));
        assertFalse(cache.keyExists("t2"));
    }

    @Test
    public void keys() throws Exception {
        assertFalse(cache.keyExists("n"));
        // incr on a missing key starts from 0, giving 1; incrBy 10 then gives 11.
        assertEquals(Long.valueOf(1), cache.incr("n"));
        assertEquals(Long.valueOf(11), cache.incrBy("n", 10));
        assertTrue(cache.keyExists("n"));
        // 已过去的毫秒时间点，键立即删除
        assertEquals(Long.valueOf(1), cache.expireAt("n", System.currentTimeMillis() - 1000));
        assertFalse(cache.keyExists("n"));
    }

    @Test
    public void hashes() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("a", "1");
        map.put("c", "3");
        map.put("b", "2");
        assertTrue(cache.putMap("h", map));
        assertEquals(3, cache.getMapLens("h"));
        // Compared as ordered lists, so this depends on the iteration order of the returned set,
        // not only on its contents.
        assertEquals(Arrays.asList("c", "b", "a"), new ArrayList<String>(cache.getMapKeys("h")));
        // Values are compared as sets because their order is not fixed.
        assertEquals(new HashSet<String>(map.values()), new HashSet<String>(cache.getMapVals("h")));
        // A missing field keeps its position as null, so the list has one entry per requested
        // field.
        assertEquals(Arrays.asList("1", null), cache.takeMapVals("h", "a", "z"));
        // A hash that does not exist gives an empty list, not a list of nulls.
        assertTrue(cache.takeMapVals("nohash", "a").isEmpty());

        assertTrue(cache.putMapElement("h", "d", "4"));
        // false means the field already existed, but the value is still overwritten, as the next
        // line shows with "5".
        assertFalse(cache.putMapElement("h", "d", "5"));
        assertEquals("5", cache.getElementValue("h", "d"));
        assertNull(cache.getElementValue("h", "z"));
        assertTrue(cache.mapElementExist("h", "a"));
        assertTrue(cache.delMapElement("h", "a"));
        assertFalse(cache.mapElementExist("h", "a"));
        assertTrue(cache.delMapElement("h", "b", "c"));
        // Of a, b, c and d, only d is left after the two deletes, so the length is 1.
        assertEquals(1, cache.getMapLens("h"));
    }

    @Test
    public void publishAndSubscribe() throws Exception {
        final CountDownLatch subscribed = new CountDownLatch(1);
        final List<String> received = Collections.synchronizedList(new ArrayList<String>());
        // onSubscribe releases the latch only once the subscription is confirmed, so publishing
        // cannot happen too early. onMessage unsubscribes after the first message, which ends the
        // blocking subscribe call and lets the thread finish.
        final AbstractPubSubListener listener = new AbstractPubSubListener() {
            @Override
            public void onSubscribe(String channel, int subscribedChannels) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String channel, String message) {
                received.add(channel + ":" + message);
                unsubscribe();
            }
        };
        // 单机时是另一条连接，集群时是同一个缓存
        final IRedisCache subscriber = (IRedisCache) CacheFactory.getCache(cacheName());
        // subscribe blocks until unsubscribed, so it runs on a separate thread while this one
        // publishes.
        Thread thread = new Thread(() -> {
            try {
                subscriber.subscribe(listener, "news");
            } catch (Exception e) {
                received.add(e.toString());
            }
        });
        thread.start();
        // Waits up to 5 seconds for the subscription before publishing.
        assertTrue(subscribed.await(5, TimeUnit.SECONDS));
        // 集群中PUBLISH随机发往一个节点，只计该节点上的订阅者
        long receivers = cache.publish("news", "hello");
        // A single node must report exactly one receiver; for the cluster the count depends on the
        // node chosen, so it is only compared with itself.
        assertEquals(cache instanceof JedisCache ? 1 : receivers, receivers);
        // Bounds the wait in case the message never arrives and the subscriber never unsubscribes.
        thread.join(5000);
        assertEquals(Arrays.asList("news:hello"), received);
        // For the cluster the factory returned the same object, which the After method already
        // closes, so it is not closed twice here.
        if (subscriber != cache) {
            CacheFactory.close(cacheName(), subscriber);
        }

        // No subscriber remains, so the byte[] form reports 0 receivers.
        assertEquals(Long.valueOf(0), cache.publish("news".getBytes(), "nobody".getBytes()));
        assertEquals(Long.valueOf(-1), cache.publish(1, "m"));
        assertEquals(Long.valueOf(-2), cache.publish("", "m"));
        assertEquals(Long.valueOf(-3), cache.publish("news", ""));
        assertEquals(Long.valueOf(-2), cache.publish(new byte[0], "m".getBytes()));
        assertEquals(Long.valueOf(-3), cache.publish("news".getBytes(), new byte[0]));
    }
}
