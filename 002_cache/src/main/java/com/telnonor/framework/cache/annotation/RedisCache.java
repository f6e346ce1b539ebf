package com.telnonor.framework.cache.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使用Redis作为缓存的注解
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface RedisCache {

    /**
     * 添加缓存key前缀
     */
    String prefix() default "";

    /**
     * 添加缓存key后缀
     */
    String suffix() default "";

    /**
     * 指定使用的Redis名称，默认就使用default
     */
    String redisName() default "default";

    /**
     * 缓存过期时间，为空时不设置过期时间
     */
    String expire() default "";

}
