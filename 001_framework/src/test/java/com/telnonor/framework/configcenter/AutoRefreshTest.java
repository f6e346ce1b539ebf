/*
 * Starts a separate non-web application against the in-process ZooKeeper, writes demo.value under
 * /config/application, and checks that the @AutoRefresh bean demoBean is re-created with the new
 * value when the node changes and falls back to its default when the node is deleted. It also
 * checks the default name given to an @AutoRefresh class with no name, and that the web test
 * context registers demoBean too.
 */
package com.telnonor.framework.configcenter;

import com.telnonor.framework.Application;
import com.telnonor.framework.FrameworkTestBase;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class AutoRefreshTest extends FrameworkTestBase {
    @Autowired
    private ApplicationContext webContext;

    @AutoRefresh("demoBean")
    public static class Demo {
        /**
         * "unset" is what the field holds when the property is absent.
         */
        @Value("${demo.value:unset}")
        public String value;
    }

    /**
     * With no name given, the bean gets the default annotation bean name checked below,
     * "autoRefreshTest.Plain".
     */
    @AutoRefresh
    public static class Plain {
    }

    /**
     * Waits (up to 10 s) for bean demoBean to hold a value, and returns it.
     */
    private static Demo awaitDemo(ConfigurableApplicationContext context, String value) throws InterruptedException {
        // The bean is looked up on every pass because a refresh replaces the instance; the loop
        // polls every 50 ms, and on timeout the current bean is still returned, so the caller's
        // assert reports the value it found.
        for (long end = System.currentTimeMillis() + 10000; !value.equals(((Demo) context.getBean("demoBean")).value)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        return (Demo) context.getBean("demoBean");
    }

    @Test
    void serviceModeRecreatesTheBeanWhenZooKeeperChangesOrDeletes() throws Exception {
        // A free port for the Dubbo protocol keeps this provider apart from the web test context's
        // provider.
        int port = FrameworkTestBase.freePort();
        try (CuratorFramework zk = CuratorFrameworkFactory.newClient(FrameworkTestBase.ZOOKEEPER.getConnectString(), new RetryOneTime(100))) {
            zk.start();
            // The node is written before the context starts, so the first load already sees "a";
            // creatingParentsIfNeeded builds /config/application.
            zk.create().creatingParentsIfNeeded().forPath("/config/application/demo.value", "a".getBytes());
            try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class)
                    .web(WebApplicationType.NONE).run("--dubbo.protocol.port=" + port, "--dubbo.consumer.check=false")) {
                Demo first = (Demo) context.getBean("demoBean");
                assertEquals("a", first.value);
                assertArrayEquals(new String[]{"autoRefreshTest.Plain"}, context.getBeanNamesForType(Plain.class));

                zk.setData().forPath("/config/application/demo.value", "b".getBytes());
                Demo second = awaitDemo(context, "b");
                assertEquals("b", second.value);
                // Not the same object: the refresh registered a new instance rather than changing
                // the old one.
                assertNotSame(first, second);

                zk.delete().forPath("/config/application/demo.value");
                assertEquals("unset", awaitDemo(context, "unset").value);
                // After deletion the property is gone from the environment, not merely set to the
                // default.
                assertNull(context.getEnvironment().getProperty("demo.value"));
            }
        }
    }

    @Test
    void webModeRegistersTheBeanToo() {
        assertTrue(webContext.getBean("demoBean") instanceof Demo);
    }
}
