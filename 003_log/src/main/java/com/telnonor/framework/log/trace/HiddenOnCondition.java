/*
 * Maps a call's argument array to the names of fields to hide for that call.
 */
package com.telnonor.framework.log.trace;

/**
 * @description: 敏感信息隐藏，根据条件返回需要隐藏的字段
 */
public interface HiddenOnCondition {

    String[] onCondition(Object[] args);
}
