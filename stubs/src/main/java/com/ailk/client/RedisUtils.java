// Stand-in for the company Redis client com.ailk.client.RedisUtils, which no registry serves.
// Only the members the framework calls; each hands on to a real Redis server through Jedis.
package com.ailk.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * redisName 对应的服务器由系统属性 redis.&lt;redisName&gt;.address（host:port）给出，默认本机 6379
 */
public class RedisUtils {
    private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();

    private static JedisPool pool(String redisName) {
        return POOLS.computeIfAbsent(redisName, name -> {
            String[] address = System.getProperty("redis." + name + ".address", "127.0.0.1:6379").split(":");
            return new JedisPool(address[0], Integer.parseInt(address[1]));
        });
    }

    public static String get(String key, String redisName) {
        try (Jedis jedis = pool(redisName).getResource()) {
            return jedis.get(key);
        }
    }

    public static void set(String key, String value, String redisName) {
        try (Jedis jedis = pool(redisName).getResource()) {
            jedis.set(key, value);
        }
    }

    /**
     * expire 单位为秒
     */
    public static void set(String key, long expire, String value, String redisName) {
        try (Jedis jedis = pool(redisName).getResource()) {
            jedis.setex(key, expire, value);
        }
    }
}
