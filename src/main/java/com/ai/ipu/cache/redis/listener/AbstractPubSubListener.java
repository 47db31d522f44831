package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.JedisPubSub;

/**
 * 订阅监听器：继承后重写onMessage等方法接收消息
 */
public abstract class AbstractPubSubListener extends JedisPubSub {
}
