/*
 * Checks @RedisCache against the in-process Redis: a second call with the same argument returns
 * the stored value without running the method, the value is stored as JSON under prefix plus
 * argument (plus suffix when set), and expire gives the key a time to live while a method without
 * it stores a key with no expiry.
 */
package com.telnonor.framework.cache;

import com.ailk.client.RedisUtils;
import com.telnonor.framework.FrameworkTestBase;
import com.telnonor.framework.cache.annotation.RedisCache;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.*;

class RedisCacheTest extends FrameworkTestBase {
    @Autowired
    private Users users;

    public static class User {
        public String id;
        public String name;
    }

    @Component
    public static class Users {
        /**
         * Counts real executions of user, so the test can tell a cache hit from a run.
         */
        private final AtomicInteger runs = new AtomicInteger();

        public int runs() {
            return runs.get();
        }

        @RedisCache(prefix = "u:")
        public User user(String id) {
            runs.incrementAndGet();
            User user = new User();
            user.id = id;
            // The run count in the name makes a recomputed value differ from a stored one, e.g.
            // "name1" then "name2".
            user.name = "name" + runs.get();
            return user;
        }

        @RedisCache(prefix = "l:", suffix = ":all", expire = "60")
        public List<User> list(String id) {
            // A plain call on this instance, with "-item" added to the id.
            return Collections.singletonList(user(id + "-item"));
        }
    }

    @Test
    void secondCallReturnsTheStoredValueOfTheMethodsOwnType() {
        User first = users.user("a");
        User second = users.user("a");
        assertEquals(1, users.runs());
        assertEquals(first.id + first.name, second.id + second.name);
        assertEquals("{\"id\":\"a\",\"name\":\"name1\"}", RedisUtils.get("u:a", "default"));

        // "b" has no stored value, so the method runs a second time and returns "name2".
        assertNotEquals(first.name, users.user("b").name);

        User item = users.list("c").get(0);
        assertEquals(item.name, users.list("c").get(0).name);
        try (Jedis jedis = new Jedis("127.0.0.1", REDIS.getBindPort())) {
            // The key is prefix, argument and suffix: "l:" + "c" + ":all"; with expire "60" the
            // remaining TTL lies in 1..60 seconds.
            long ttl = jedis.ttl("l:c:all");
            assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);
            // Redis returns -1 for a key that exists with no expiry.
            assertEquals(-1, jedis.ttl("u:a"));
        }
    }
}
