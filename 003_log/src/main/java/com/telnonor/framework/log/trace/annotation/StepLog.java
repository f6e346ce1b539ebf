package com.telnonor.framework.log.trace.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 点日志
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface StepLog {
    /**
     * @return 是否打印方法入参
     */
    boolean input() default true;

    /**
     * @return 输入需要隐藏的字段
     */
    String[] hiddenInput() default {};

    /**
     * 根据具体条件匹配不同的隐藏参数
     *
     * @return 隐藏参数的实现类的全限定名
     */
    String hiddenInputOnCondition() default "";

    /**
     * @return 是否打印方法结果
     */
    boolean output() default true;

    /**
     * @return 输出需要隐藏的字段
     */
    String[] hiddenOutput() default {};

    /**
     * 根据具体条件匹配不同的隐藏参数
     *
     * @return 隐藏参数的实现类的全限定名
     */
    String hiddenOutputOnCondition() default "";

    /**
     * @return 是否需要自定义参数
     */
    boolean selfDefined() default false;

    /**
     * @return 日志级别
     */
    LogLevel level() default LogLevel.INFO;
}
