/*
 * Watches every node under the configured ZooKeeper config root through a Curator cache and, on
 * any change after the initial load, rebuilds the environment's ZooKeeper property sources and
 * re-creates each bean held in AutoRefreshConfiguration.singletons. The constructor only builds
 * the cache and its listener. start() starts the cache and blocks until the cache reports its
 * initial load, or for ten seconds, whichever comes first. stop() closes the cache. refresh is
 * synchronized, so change events that arrive together rebuild one after another, and a failure is
 * logged rather than thrown back to the cache.
 */
package com.telnonor.framework.configcenter;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.utils.ZKPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cloud.zookeeper.config.ZookeeperConfigProperties;
import org.springframework.cloud.zookeeper.config.ZookeeperPropertySource;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.util.ClassUtils;

/**
 * 监听 ZK 配置根节点，节点增删改后刷新环境中的 ZK 配置，并重新创建 @AutoRefresh 的 bean
 */
public class AutoRefreshPathWatcher implements SmartLifecycle {
    private static final Logger LOGGER = LoggerFactory.getLogger(AutoRefreshPathWatcher.class);
    private final CuratorFramework curator;
    private final ConfigurableApplicationContext appCtx;
    private final CuratorCache cache;
    /**
     * Counted down once by the cache's initialized callback; start() waits on it.
     */
    private final CountDownLatch initialized = new CountDownLatch(1);
    /**
     * Volatile so isRunning sees the value written by whichever thread called start or stop.
     */
    private volatile boolean running;

    public AutoRefreshPathWatcher(CuratorFramework curator, ZookeeperConfigProperties properties, ApplicationContext appCtx) {
        this.curator = curator;
        this.appCtx = (ConfigurableApplicationContext) appCtx;
        this.cache = CuratorCache.build(curator, ZKPaths.makePath(properties.getRoot(), ""));
        // 启动时已有的节点不算变更
        cache.listenable().addListener(CuratorCacheListener.builder()
                .forAll((type, oldData, data) -> refresh()).forInitialized(initialized::countDown).afterInitialized().build());
    }

    private synchronized void refresh() {
        try {
            MutablePropertySources sources = appCtx.getEnvironment().getPropertySources();
            for (PropertySource<?> source : sources) {
                if (source instanceof ZookeeperPropertySource) {
                    String context = ((ZookeeperPropertySource) source).getContext();
                    // The new source is loaded from ZooKeeper under the same context path, so it
                    // holds the values as they are now; replace keeps its position in the list, so
                    // property precedence does not change.
                    sources.replace(source.getName(), new ZookeeperPropertySource(context, curator));
                }
            }
            DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) appCtx.getBeanFactory();
            for (Map.Entry<String, Object> entry : AutoRefreshConfiguration.singletons.entrySet()) {
                String beanName = entry.getKey();
                // The new instance is created before the old one is removed, so if creation
                // throws, the old singleton stays registered; getUserClass turns a generated
                // subclass back into the declared class.
                Object fresh = beanFactory.createBean(ClassUtils.getUserClass(beanFactory.getType(beanName)));
                beanFactory.destroySingleton(beanName);
                // registerSingleton rejects a name that is still bound, which is why
                // destroySingleton must come first.
                beanFactory.registerSingleton(beanName, fresh);
                entry.setValue(fresh);
            }
        } catch (Exception e) {
            // A failure stops the loop at that bean: sources already replaced and beans already
            // swapped keep their new versions.
            LOGGER.warn("refresh @AutoRefresh beans error: ", e);
        }
    }

    @Override
    public void start() {
        cache.start();
        running = true;
        // 等初始加载完成，之后的变更才会触发刷新
        try {
            // On timeout await returns false without throwing, and start carries on with the cache
            // running.
            initialized.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
        cache.close();
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
