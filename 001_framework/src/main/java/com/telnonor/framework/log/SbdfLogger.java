/*
 * Sends free-form text to one shared SLF4J logger at info level.
 */
package com.telnonor.framework.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一日志框架
 */
public class SbdfLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(SbdfLogger.class);

    public static void logger(String info){
        LOGGER.info(info);
    }


}
