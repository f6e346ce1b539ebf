/*
 * Starts the Spring application with the banner turned off, after setting the system property uuid
 * to a random UUID with its hyphens removed. If the resulting context is not a web server context,
 * main then blocks on a latch. A listener releases that latch on the context closed event, so the
 * process lives until the context shuts down.
 */
package com.telnonor.framework;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 启动类
 */
@SpringBootApplication
@EnableAsync
@ServletComponentScan
@EnableScheduling
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class Application {
    public static void main(String[] args) throws InterruptedException {
        // This is set before run, so properties resolved during startup can already see the 32 hex
        // characters.
        System.setProperty("uuid", "" + UUID.randomUUID().toString().replaceAll("-", ""));
        SpringApplication application = new SpringApplication(Application.class);
        application.setBannerMode(Banner.Mode.OFF);
        ConfigurableApplicationContext context = application.run(args);
        // 服务模式没有 web 容器，Dubbo 的线程都是守护线程：等上下文关闭后再退出
        if (!(context instanceof WebServerApplicationContext)) {
            CountDownLatch closed = new CountDownLatch(1);
            context.addApplicationListener(event -> {
                if (event instanceof ContextClosedEvent) {
                    closed.countDown();
                }
            });
            // The listener is added only after run returns, so only a close that happens later
            // releases this wait.
            closed.await();
        }
    }
}
