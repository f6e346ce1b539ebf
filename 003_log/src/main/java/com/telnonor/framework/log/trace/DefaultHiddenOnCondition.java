/*
 * Ignores the arguments and returns null, naming no fields to hide.
 */
package com.telnonor.framework.log.trace;

/**
 * @description: 默认实现，不返回任何需要隐藏的字段
 */
public class DefaultHiddenOnCondition implements HiddenOnCondition {
    @Override
    public String[] onCondition(Object[] args) {
        return null;
    }
}
