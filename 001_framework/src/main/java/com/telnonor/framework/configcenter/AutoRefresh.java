/*
 * Marks types to be registered as beans that follow ZooKeeper configuration changes. Through
 * @Component these types are scanned, but the condition on spring.cloud.zookeeper.watcher, false
 * when missing, keeps ordinary scanning from registering them.
 */
package com.telnonor.framework.configcenter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 标记ZK配置变化时自动刷新的bean
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
@ConditionalOnProperty(value = "spring.cloud.zookeeper.watcher", matchIfMissing = false)
public @interface AutoRefresh {
    /**
     * An empty value keeps the bean name given by the scan.
     */
    String value() default "";
}
