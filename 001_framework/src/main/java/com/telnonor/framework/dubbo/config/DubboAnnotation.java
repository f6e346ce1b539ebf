/*
 * Exposes Dubbo's AnnotationBean, set to scan the package named by the JVM property
 * dubbo.annotation.package, or com.telnonor.framework when it is unset.
 */
package com.telnonor.framework.dubbo.config;

import com.alibaba.dubbo.config.spring.AnnotationBean;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * dubbo 注解注入类
 */
@Configuration
public class DubboAnnotation {

    /**
     * Declared static, so Spring can create it without first creating DubboAnnotation.
     */
    @Bean
    public static AnnotationBean annotationBean() {
        AnnotationBean annotationBean = new AnnotationBean();
        // 这里可以配置 @Service 的位置
        annotationBean.setPackage(System.getProperty("dubbo.annotation.package", "com.telnonor.framework"));
        return annotationBean;
    }
}
