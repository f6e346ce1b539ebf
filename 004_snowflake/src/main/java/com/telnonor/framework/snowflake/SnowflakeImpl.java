/*
 * Builds 64-bit ids, returned as decimal strings, from milliseconds since a fixed epoch, a worker
 * number and a per-millisecond counter. The synchronized nextId guards the shared last timestamp
 * and counter. custId goes through nextId, so both kinds of id come from one rising sequence.
 */
package com.telnonor.framework.snowflake;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 雪花算法：41 位毫秒时间戳（自 EPOCH 起）+ 10 位机器号 + 12 位毫秒内序列
 */
@Component
public class SnowflakeImpl implements Snowflake {
    /**
     * 2020-01-01 00:00:00 UTC
     */
    private static final long EPOCH = 1577836800000L;
    private static final long WORKER_BITS = 10L;
    private static final long SEQUENCE_BITS = 12L;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private final long workerId;
    private long lastTimestamp = -1L;
    private long sequence = 0L;

    public SnowflakeImpl(@Value("${snowflake.worker.id:0}") long workerId) {
        // The worker id must fit in 10 bits, which allows 0 to 1023.
        if (workerId < 0 || workerId >= (1L << WORKER_BITS)) {
            throw new IllegalArgumentException("snowflake.worker.id must be between 0 and " + ((1L << WORKER_BITS) - 1));
        }
        this.workerId = workerId;
    }

    @Override
    public synchronized String nextId() {
        // 时钟回拨时沿用上一个时间戳，保证不重复
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // The counter wrapped from 4095 to 0, so the loop spins until the clock passes the
            // last timestamp, and sequence 0 is used in the new millisecond.
            if (sequence == 0) {
                // 本毫秒序列用完，等待下一毫秒
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // Example: worker 1 with sequence 0 gives (timestamp - EPOCH) << 22, plus 4096.
        long id = ((timestamp - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (workerId << SEQUENCE_BITS) | sequence;
        return String.valueOf(id);
    }

    @Override
    public String custId() {
        return nextId();
    }
}
