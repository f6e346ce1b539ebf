package com.telnonor.framework;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.github.fppt.jedismock.RedisServer;
import com.telnonor.framework.log.SbdfLogger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.BeforeEach;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The program in web mode with the shipped settings, against ZooKeeper and Redis run in-process on loopback.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "dubbo.application.partition=p1", "dubbo.provider.filter=timeout", "dubbo.protocol.port=-1",
        "dubbo.protocol.threads=1", "dubbo.consumer.check=false"})
public abstract class FrameworkTestBase {
    public static final TestingServer ZOOKEEPER;
    public static final RedisServer REDIS;
    private static final ListAppender<ILoggingEvent> RECORDS = new ListAppender<>();

    static {
        try {
            ZOOKEEPER = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                    Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
            REDIS = RedisServer.newRedisServer(0, InetAddress.getLoopbackAddress()).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("spring.cloud.zookeeper.connect-string", ZOOKEEPER.getConnectString());
        System.setProperty("redis.default.address", "127.0.0.1:" + REDIS.getBindPort());
        // Provider and consumer share this JVM: keep Dubbo off injvm so calls go through the registry and the wire.
        System.setProperty("dubbo.service.scope", "remote");
    }

    @BeforeEach
    void clearRecords() {
        // Each Spring Boot start resets logback, detaching and stopping the appender.
        RECORDS.start();
        ((Logger) LoggerFactory.getLogger(SbdfLogger.class)).addAppender(RECORDS);
        synchronized (RECORDS) {
            RECORDS.list.clear();
        }
    }

    /**
     * The records SbdfLogger wrote for a service, split into their eight fields.
     */
    public static List<String[]> records(String service) {
        synchronized (RECORDS) {
            return new ArrayList<>(RECORDS.list).stream().map(e -> e.getFormattedMessage().split(",", -1))
                    .filter(f -> f[2].equals(service)).collect(Collectors.toList());
        }
    }

    /**
     * Waits (up to 5 s) for a service's records to reach a count: some are written after the caller has its answer.
     */
    public static List<String[]> records(String service, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; records(service).size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return records(service);
    }

    public static int freePort() throws java.io.IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static String decode(String field) throws Exception {
        return URLDecoder.decode(field, "UTF-8");
    }
}
