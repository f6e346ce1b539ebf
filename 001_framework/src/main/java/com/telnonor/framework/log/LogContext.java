/*
 * Public entry for business code to set and read custom log fields, delegating to TraceUtils.
 */
package com.telnonor.framework.log;

public class LogContext {

    public static void setSelfDefined(String key,Object val){
        TraceUtils.setSelfDefined(key,val);
    }

    public static Object getSelfDefined(String key){
        return TraceUtils.getSelfDefined(key);
    }
}
