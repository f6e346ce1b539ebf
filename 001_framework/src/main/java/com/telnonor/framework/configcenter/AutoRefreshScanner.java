/*
 * Finds classes annotated with AutoRefresh on the classpath and returns their bean definitions
 * without registering them in the application context, which supplies only the environment and
 * resource loader.
 */
package com.telnonor.framework.configcenter;

import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.SimpleBeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * 扫描 @AutoRefresh 标注的类，只返回 bean 定义，由 AutoRefreshConfiguration 自己注册
 */
public class AutoRefreshScanner extends ClassPathBeanDefinitionScanner {

    public AutoRefreshScanner(GenericApplicationContext applicationContext) {
        // 扫描结果登记在一个临时的 registry 里，不进入上下文
        super(new SimpleBeanDefinitionRegistry(), false, applicationContext.getEnvironment(), applicationContext);
        // Default filters are off, so this is the only include filter and plain component classes
        // are not picked up.
        addIncludeFilter(new AnnotationTypeFilter(AutoRefresh.class));
    }

    /**
     * Overridden only to make doScan public so callers receive the found holders.
     */
    @Override
    public Set<BeanDefinitionHolder> doScan(String... basePackages) {
        return super.doScan(basePackages);
    }
}
