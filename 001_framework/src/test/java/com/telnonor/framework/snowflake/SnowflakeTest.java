/*
 * Checks that the shared Snowflake bean never issues an id twice across threads and that ids rise
 * strictly within each thread, and that two generators with different worker ids never produce the
 * same id.
 */
package com.telnonor.framework.snowflake;

import com.telnonor.framework.FrameworkTestBase;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.*;

class SnowflakeTest extends FrameworkTestBase {
    @Autowired
    private Snowflake snowflake;

    @Test
    void idsAreUniqueAcrossThreadsAndRiseWithinOne() throws Exception {
        Set<String> ids = ConcurrentHashMap.newKeySet();
        // Failures are collected rather than thrown, because an assertion error thrown inside a
        // worker thread would not fail the test.
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                long last = -1;
                for (int i = 0; i < 10000; i++) {
                    // Alternating nextId and custId checks that both calls draw from one rising
                    // sequence.
                    String id = i % 2 == 0 ? snowflake.nextId() : snowflake.custId();
                    if (Long.parseLong(id) <= last || !ids.add(id)) {
                        failures.add(new AssertionError("repeated or falling id " + id));
                    }
                    last = Long.parseLong(id);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(Collections.emptyList(), failures);
        // Four threads each add 10000 ids, so any duplicate would leave the set below 40000.
        assertEquals(40000, ids.size());
    }

    @Test
    void generatorsWithDifferentWorkerIdsNeverCollide() {
        Snowflake one = new SnowflakeImpl(1);
        Snowflake two = new SnowflakeImpl(2);
        Set<String> ids = ConcurrentHashMap.newKeySet();
        // Each generator's worker id fills its own 10-bit field, so a clash would need equal
        // worker bits.
        for (int i = 0; i < 20000; i++) {
            assertTrue(ids.add(one.nextId()));
            assertTrue(ids.add(two.nextId()));
        }
    }
}
