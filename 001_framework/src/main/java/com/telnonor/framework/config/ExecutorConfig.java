/*
 * Defines the taskExecutor bean as a trace-carrying thread pool. Its core size, max size and queue
 * capacity come from task.* properties and default to 10, 200 and 10000.
 */
package com.telnonor.framework.config;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 将@Async在一个方法中被执行，而另外的调用@Async的方法在同一个类中时，@Async不会被异步。
 * 这个问题的原理是使用@Async时，是使用aop代理的，而使用aop代理，spring就需要进行动态代理，说明要新建对象。
 * 如果在同一个类中调用被@Async注解的方法，实际上是this调用，而不是代理类调用，没有进行动态代理，所以不会是异步执行的。
 */
@Configuration
public class ExecutorConfig {
    @Value("${task.core.pool.size:10}")
    private int corePoolSize;
    @Value("${task.max.pool.size:200}")
    private int maxPoolSize;
    @Value("${task.queue.capacity:10000}")
    private int queueCapacity;

    /**
     * 带 trace 传递的异步执行器
     */
    @Bean
    public Executor taskExecutor() {
        // With the defaults, threads beyond the 10 core ones are only started once the 10000-slot
        // queue is full.
        TraceThreadPoolExecutor executor = new TraceThreadPoolExecutor();
        executor.setCorePoolSize(corePoolSize);
        executor.setMaxPoolSize(maxPoolSize);
        executor.setQueueCapacity(queueCapacity);
        executor.setThreadNamePrefix("MyTaskExecutor-");
        // initialize builds the pool from the values set above, so the setters must come first.
        executor.initialize();
        return executor;
    }

}
