/*
 * Levels at which a step log is written: info, debug or error.
 */
package com.telnonor.framework.log.trace.annotation;

/**
 * @description: 点日志级别
 */
public enum LogLevel {

    INFO,

    DEBUG,

    ERROR,

}
