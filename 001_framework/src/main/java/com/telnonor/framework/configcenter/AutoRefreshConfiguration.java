/*
 * Registers the @AutoRefresh types and creates the ZooKeeper path watcher bean. loadAutoRefresh
 * switches the watcher property on, scans the configured packages and switches it off again. It
 * then registers each found type under its annotation value or its scanned name. The public static
 * singletons map decides, per name, whether a ready instance is registered instead of the
 * definition. The watcher bean receives the curator client, the config properties and the same
 * application context.
 */
package com.telnonor.framework.configcenter;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.apache.curator.framework.CuratorFramework;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.zookeeper.ConditionalOnZookeeperEnabled;
import org.springframework.cloud.zookeeper.ZookeeperAutoConfiguration;
import org.springframework.cloud.zookeeper.config.ZookeeperConfigProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.util.StringUtils;

/**
 * 自动刷新配置的处理
 */
@ConditionalOnZookeeperEnabled
@Import(ZookeeperAutoConfiguration.class)
@EnableConfigurationProperties(ZookeeperConfigProperties.class)
public class AutoRefreshConfiguration {
    /**
     * Maps a bean name to an instance. A null value marks a name whose definition a scan
     * registered; a non-null value is registered as a ready singleton on the next scan.
     */
    public static final Map<String, Object> singletons = Maps.newHashMap();
    @Autowired
    private ApplicationContext appCtx;

    /**
     * 将 @AutoRefresh 标注的bean，监听器接受到信息后重新创建bean
     */
    @Bean
    public Runnable loadAutoRefresh() throws Exception {
        // New bean definitions are only registered on a GenericApplicationContext (service and web
        // mode). For other context types nothing is scanned.
        if (appCtx instanceof GenericApplicationContext) {
            GenericApplicationContext applicationContext = (GenericApplicationContext) appCtx;

            // 扫描期间打开 @AutoRefresh 的生效条件
            System.setProperty("spring.cloud.zookeeper.watcher", "true");
            // 自动注入所有的 @AutoRefresh 注解的类，可以自动收到配置的变更
            AutoRefreshScanner scanner = new AutoRefreshScanner(applicationContext);
            // Comma-separated list, for example "com.telnonor,com.other".
            String basePackages = applicationContext.getEnvironment().getProperty("spring.cloud.zookeeper.config.autorefresh.package", "com.telnonor");
            // 扫描
            Set<BeanDefinitionHolder> holders = scanner.doScan(basePackages.split(","));
            // Turned off right after the scan, so later condition checks on @AutoRefresh types
            // fail again.
            System.setProperty("spring.cloud.zookeeper.watcher", "false");

            for (BeanDefinitionHolder holder : holders) {
                // If the scanned class cannot be loaded, ClassNotFoundException leaves the bean
                // method.
                Class<?> clazz = Class.forName(holder.getBeanDefinition().getBeanClassName());
                // 重新配置 bean
                AutoRefresh autoRefresh = clazz.getAnnotation(AutoRefresh.class);
                // For example, @AutoRefresh("cfg") on a class scanned as fooConfig gives cfg,
                // while @AutoRefresh with no value keeps fooConfig.
                String beanName = autoRefresh != null && !StringUtils.isEmpty(autoRefresh.value()) ? autoRefresh.value() : holder.getBeanName();

                // containsKey alone is not enough, because a definition registered earlier leaves
                // a null entry under its name.
                if (singletons.containsKey(beanName) && singletons.get(beanName) != null) {
                    // 如果是个 zk 执行更新操作，则直接将新的配置覆盖旧对象
                    applicationContext.getBeanFactory().registerSingleton(beanName, singletons.get(beanName));
                    continue;
                }
                applicationContext.registerBeanDefinition(beanName, holder.getBeanDefinition());
                // 新配置为空，需要继续维护
                singletons.put(beanName, null);
            }
        }
        // The method runs for its registrations during bean creation; the value it returns is
        // null.
        return null;
    }

    @Bean
    public AutoRefreshPathWatcher zookeeperPathListener(CuratorFramework curator, ZookeeperConfigProperties properties) {
        // Receives the same injected appCtx that loadAutoRefresh registers into.
        return new AutoRefreshPathWatcher(curator, properties, appCtx);
    }
}
