/*
 * Implements EchoService as a Dubbo service whose answers carry the partition its application was
 * started with, so callers can tell which provider answered.
 */
package com.telnonor.framework.demo;

import com.alibaba.dubbo.config.annotation.Service;
import com.telnonor.framework.log.TraceUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;

@Service
public class EchoServiceImpl implements EchoService {
    /**
     * Empty when no partition is configured.
     */
    @Value("${dubbo.application.partition:}")
    private String partition;

    @Override
    public String echo(String key, Map<String, String> body) {
        // The first argument is not read; the result is partition + ":" + name, e.g. "p1:n".
        return partition + ":" + body.get("name");
    }

    @Override
    public String where(Part part) {
        return partition;
    }

    @Override
    public String fail(String message) {
        throw new IllegalStateException(message);
    }

    @Override
    public String heldTrace(String partition) {
        TraceUtils.TraceBean trace = TraceUtils.cloneTrace();
        // Reports the trace the current provider thread holds, or "none".
        return trace == null ? "none" : trace.getTraceId();
    }
}
