/*
 * Builds Redis clients for a cache name from IpuCacheConfig attributes. On the standalone path,
 * getJedis holds reLock while it fetches or lazily creates a per-name JedisPool for the first
 * configured server, then borrows one connection. On the cluster path, createJedisCluster builds a
 * new JedisCluster from every configured server on each call. Both paths share createPoolConfig.
 * Each numeric attribute falls back to a DEFAULT_ constant when blank and otherwise goes through
 * Integer.parseInt, so a non-numeric value throws NumberFormatException. Each getter returns null
 * when clientType selects the other kind of client.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.config.IpuCacheConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis 工厂类
 */
public class RedisCacheFactory {
    /**
     * One pool per cacheName, built on the first getJedisPool call for that name.
     */
    private static Map<String, JedisPool> pools = new HashMap<String, JedisPool>();

    // 默认池连接数量
    private static final int DEFAULT_POOL_SIZE = 8;

    // 连接池中的最大空闲连接
    private static final int DEFAULT_MAX_IDLE = 8;

    // 连接池中的最少空闲连接
    private static final int DEFAULT_MIN_IDLE = 1;

    // 客户端超时时间
    private static final int DEFAULT_SO_TIMEOUT = 5000;

    // 连接超时时间
    private static final int DEFAULT_CONN_TIMEOUT = 5000;

    // 尝试次数
    private static final int DEFAULT_MAX_ATTEMPTS = 3;

    // 用于redis链接时的同步锁
    protected static ReentrantLock reLock = new ReentrantLock();


    /**
     * 构造方法
     */
    private RedisCacheFactory() {
    }

    /**
     * 获取JedisCluster
     *
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static JedisCluster getJedisCluster(String cacheName) throws Exception {
        String clientType = IpuCacheConfig
                .getCacheDefaultAttr(cacheName, "clientType", "JedisCluster");
        // As in CacheFactory, any clientType but Jedis (case ignored) is a cluster. A missing
        // clientType counts as JedisCluster here.
        if ("Jedis".equalsIgnoreCase(clientType)) {
            return null;
        }

        // Nothing is cached here: each call opens a new cluster client with its own node pools, so
        // repeated calls create repeated clients.
        return createJedisCluster(cacheName);
    }

    /**
     * 集群初始化方法
     *
     * @param cacheName
     * @return
     */
    public static JedisCluster createJedisCluster(String cacheName) throws Exception {

        List<Map<String, String>> clusterList = IpuCacheConfig
                .getCacheServers(cacheName);

        if (null == clusterList || clusterList.isEmpty()) {
            throw new IllegalArgumentException("请确认server是否配置正确");
        }

        // 构造ClusterList
        Set<HostAndPort> nodes = new HashSet<HostAndPort>();
        for (int i = 0; i < clusterList.size(); i++) {
            Map<String, String> server = clusterList.get(i);
            // Each server map must hold "ip" and "port"; a missing or non-numeric port throws
            // NumberFormatException, and the set drops duplicate host and port pairs.
            nodes.add(new HostAndPort(server.get("ip"), Integer.parseInt(server.get("port"))));
        }

        // 构造连接池
        JedisPoolConfig config = createPoolConfig(cacheName);

        int soTimeout = DEFAULT_SO_TIMEOUT;
        int connTimeout = DEFAULT_CONN_TIMEOUT;
        // Passed to JedisCluster as its limit on attempts for a single command.
        int maxAttempts = DEFAULT_MAX_ATTEMPTS;

        String strSoTimeout = IpuCacheConfig.getCacheAttr(cacheName, "soTimeout");
        String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");
        String strMaxAttempts = IpuCacheConfig.getCacheAttr(cacheName, "maxAttempts");

        if (!StringUtil.isBlank(strSoTimeout)) {
            soTimeout = Integer.parseInt(strSoTimeout);
        }

        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }

        if (!StringUtil.isBlank(strMaxAttempts)) {
            maxAttempts = Integer.parseInt(strMaxAttempts);
        }

        JedisCluster jedisCluster;
        String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");

        // A blank or missing auth selects the constructor without a password; otherwise the value
        // is sent as the cluster password.
        if (StringUtil.isBlank(auth)) {
            // 创建cluster实例
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, config);
        } else {
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, auth, config);
        }

        return jedisCluster;
    }

    /**
     * 获取资源
     *
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static Jedis getJedis(String cacheName) throws Exception {
        String clientType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
        // Case is ignored, as in CacheFactory. A missing clientType counts as Jedis here.
        if (!"Jedis".equalsIgnoreCase(clientType)) {
            return null;
        }

        // 当前线程不应已持有锁
        assert !reLock.isHeldByCurrentThread();

        reLock.lock();
        try {
            JedisPool pool = getJedisPool(cacheName);
            // The borrowed connection belongs to the caller until closed. Because createPoolConfig
            // turns blocking off, this throws at once when all poolSize connections are out: with
            // the default of 8, a ninth unreturned borrow fails instead of waiting.
            return pool.getResource();
        } finally {
            reLock.unlock();
        }

    }

    /**
     * 获取连接池
     *
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static JedisPool getJedisPool(String cacheName) throws Exception {
        // A plain HashMap with no lock of its own; getJedis reaches it while holding reLock.
        // Nothing in this class removes a pool, so the first pool built for a name serves it for
        // the life of the class.
        JedisPool pool = pools.get(cacheName);
        if (pool == null) {
            pool = createJedisPool(cacheName);
            pools.put(cacheName, pool);
        }
        return pool;
    }

    /**
     * 连接池初始化方法
     *
     * @param cacheName
     * @return
     */
    private static JedisPool createJedisPool(String cacheName) throws Exception {

        List<Map<String, String>> clusterList = IpuCacheConfig
                .getCacheServers(cacheName);
        if (null == clusterList || clusterList.isEmpty()) {
            throw new IllegalArgumentException("请确认server是否配置正确");
        }

        // 取第一个server
        Map<String, String> server = clusterList.get(0);

        // 构造连接池
        JedisPoolConfig config = createPoolConfig(cacheName);

        int connTimeout = DEFAULT_CONN_TIMEOUT;

        String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");

        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }

        // Only the first server's host and port are used. soTimeout and maxAttempts are not read
        // for this pool, and connTimeout is its single timeout.
        String host = server.get("ip");
        int port = Integer.parseInt(server.get("port"));

        String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");

        JedisPool pool;
        if (StringUtil.isBlank(auth)) {
            pool = new JedisPool(config, host, port, connTimeout);
        } else {
            pool = new JedisPool(config, host, port, connTimeout, auth);
        }

        return pool;
    }

    /***
     * 创建数据池配置
     *
     * @return
     * @throws Exception
     */
    private static JedisPoolConfig createPoolConfig(String cacheName) throws Exception {
        // 构建池子的连接池配置
        JedisPoolConfig config = new JedisPoolConfig();
        // With blocking off, borrowing from an exhausted pool fails immediately rather than
        // waiting for a connection to be returned.
        config.setBlockWhenExhausted(false);

        int poolSize = DEFAULT_POOL_SIZE;
        int maxIdle = DEFAULT_MAX_IDLE;
        int minIdle = DEFAULT_MIN_IDLE;

        String strPoolSize = IpuCacheConfig.getCacheAttr(cacheName, "poolSize");

        String strMaxIdle = IpuCacheConfig.getCacheAttr(cacheName, "maxIdle");

        String strMinIdle = IpuCacheConfig.getCacheAttr(cacheName, "minIdle");

        // Each attribute is read on its own; e.g. poolSize 20 with no maxIdle set gives maxTotal
        // 20 and maxIdle 8.
        if (!StringUtil.isBlank(strPoolSize)) {
            poolSize = Integer.parseInt(strPoolSize);
        }

        if (!StringUtil.isBlank(strMaxIdle)) {
            maxIdle = Integer.parseInt(strMaxIdle);
        }

        if (!StringUtil.isBlank(strMinIdle)) {
            minIdle = Integer.parseInt(strMinIdle);
        }

        // 控制一个pool最多可分配多少个jedis实例
        config.setMaxTotal(poolSize);

        // 控制一个pool最多有多少个状态为idle(空闲的)的jedis实例。
        config.setMaxIdle(maxIdle);

        // 控制一个pool最少有多少个状态为idle(空闲的)的jedis实例。
        config.setMinIdle(minIdle);

        // 表示当borrow(引入)一个jedis实例时,是否提前进行validate操作;
        // 如果为true,则得到的jedis实例均是可用的
        config.setTestOnBorrow(false);

        // 表示当return一个jedis实例时,是否检查连接的有效性
        config.setTestOnReturn(false);

        // 表示idle object evitor中的线程是否idle的timeout应该进行连接的有效性测试
        // 否则只回收被idle的时间超过了timeout的链接(连接池有效性测试)
        config.setTestWhileIdle(true);

        // Test-on-borrow and test-on-return stay off, so connections are validated only during
        // idle checks.
        return config;
    }
}
