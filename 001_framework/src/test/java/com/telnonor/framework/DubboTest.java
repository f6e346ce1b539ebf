/*
 * Exercises a Dubbo provider and consumer running in the same test context: calls EchoService
 * through the injected reference, reads the provider and consumer URLs Dubbo registered in
 * ZooKeeper, and checks the step-log records both sides write. The last test starts a second
 * application in partition p2 against the same ZooKeeper and checks that calls reach the partition
 * they name.
 */
package com.telnonor.framework;

import com.alibaba.dubbo.common.URL;
import com.google.common.collect.ImmutableMap;
import com.telnonor.framework.demo.EchoClient;
import com.telnonor.framework.demo.EchoService;
import com.telnonor.framework.snowflake.Snowflake;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class DubboTest extends FrameworkTestBase {
    private static final String ECHO = EchoService.class.getName();
    /**
     * The pwd entry lets the tests check that the second argument's pwd is masked in the records.
     */
    private static final Map<String, String> BODY = ImmutableMap.of("name", "n", "pwd", "secret");
    @Autowired
    private EchoClient client;
    @Autowired
    private CuratorFramework curator;
    @Autowired
    private ApplicationContext context;

    /**
     * Each child node under /dubbo/<interface>/<category> is a URL-encoded Dubbo URL, so it is
     * decoded before parsing.
     */
    private List<URL> registered(String category) throws Exception {
        return curator.getChildren().forPath("/dubbo/" + ECHO + "/" + category).stream()
                .map(u -> URL.valueOf(URL.decode(u))).collect(Collectors.toList());
    }

    // Calls name partition p1: Dubbo unexports only at JVM shutdown, so the routing test's p2 provider stays.
    @Test
    void startExportsTheServiceAndAnswersThroughTheReference() {
        assertEquals("p1:n", client.echo.echo("p1", BODY));
        assertNotNull(context.getBean(Snowflake.class).nextId());
    }

    @Test
    void settingsReachTheRegistryAndTheWire() throws Exception {
        assertEquals("p1:n", client.echo.echo("p1", BODY));
        // This context's provider: the one with dubbo.protocol.threads=1 (others stay registered, see above).
        URL provider = registered("providers").stream().filter(u -> "1".equals(u.getParameter("threads"))).findFirst().get();
        assertEquals("127.1", provider.getHost());
        assertEquals("p1", provider.getParameter("partition"));
        assertEquals("kryo", provider.getParameter("serialization"));
        // The timeout filter comes from dubbo.provider.filter in the test base, followed by
        // providerStepLog.
        assertEquals("timeout,providerStepLog", provider.getParameter("default.service.filter"));
        assertEquals("consumerStepLog", registered("consumers").get(0).getParameter("default.reference.filter"));
    }

    @Test
    void consumerAndProviderLogTheCallUnderOneTrace() throws Exception {
        client.echo.echo("p1", BODY);
        // Two records under one name, one from the consumer and one from the provider; field 0 is
        // the trace id and must match.
        List<String[]> records = records(ECHO + ".echo");
        assertEquals(2, records.size());
        assertEquals(records.get(0)[0], records.get(1)[0]);
        for (String[] record : records) {
            // Field 4 holds the arguments with pwd in the second argument masked; field 5 holds
            // the result.
            assertEquals("[\"p1\",{\"name\":\"n\",\"pwd\":\"****\"}]", decode(record[4]));
            assertEquals("p1:n", decode(record[5]));
        }
    }

    @Test
    void providerClearsItsTraceAndLogsWhatItThrows() throws Exception {
        client.echo.echo("p1", BODY);
        // dubbo.protocol.threads=1: the next call runs on the same provider thread
        assertEquals("none", client.echo.heldTrace("p1"));
        // heldTrace carries no @StepLog, so it writes no record; its "none" answer shows the
        // thread's trace from the earlier echo was cleared.
        assertTrue(records(ECHO + ".heldTrace").isEmpty());

        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> client.echo.fail("p1"));
        assertEquals("p1", thrown.getMessage());
        // The provider's record stores the thrown exception's stack trace text as its result.
        String result = decode(records(ECHO + ".fail").get(0)[5]);
        assertTrue(result.startsWith("java.lang.IllegalStateException: p1") && result.contains("\tat "), result);
    }

    @Test
    void partitionRouterSendsTheCallToTheNamedPartition() throws Exception {
        // A separate port keeps the second provider from colliding with this context's provider.
        int port = freePort();
        try (ConfigurableApplicationContext p2 = new SpringApplicationBuilder(Application.class).run(
                "--dubbo.application.partition=p2", "--dubbo.protocol.port=" + port, "--server.port=0")) {
            // Polls every 100 ms for up to 10 s until a provider with partition p2 is registered;
            // the assert inside fails the test on timeout.
            for (long end = System.currentTimeMillis() + 10000; registered("providers").stream()
                    .noneMatch(u -> "p2".equals(u.getParameter("partition"))); Thread.sleep(100)) {
                assertTrue(System.currentTimeMillis() < end, "second provider not registered");
            }
            // Ten rounds, so a call that went to the wrong provider of the two would show up as a
            // wrong partition in the answer.
            for (int i = 0; i < 10; i++) {
                assertEquals("p2:n", client.echo.echo("p2", BODY));
                assertEquals("p2", client.echo.where(EchoService.Part.p2));
                assertEquals("p1", client.echo.where(EchoService.Part.p1));
            }
            // No provider is registered for p9; the test only requires that the call still gets an
            // answer.
            assertNotNull(client.echo.where(EchoService.Part.p9));
        }
    }
}
