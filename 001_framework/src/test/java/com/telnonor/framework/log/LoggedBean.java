/*
 * Spring bean with step-logged methods that StepLogTest calls: nested calls, masked map arguments,
 * a throwing method, custom record fields, and an @Async method that reports the trace seen on the
 * executor thread.
 */
package com.telnonor.framework.log;

import com.telnonor.framework.log.trace.annotation.StepLog;

import java.util.Map;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

@Component
public class LoggedBean {
    /**
     * Injected lazily so outer calls inner through the Spring bean rather than on this, which lets
     * each inner call be intercepted and logged as its own step.
     */
    @Autowired
    @Lazy
    private LoggedBean self;

    @StepLog
    public String outer(String name) {
        return self.inner(name) + self.inner(name);
    }

    @StepLog(hiddenInput = {"pwd", "1.pwd"}, hiddenOutput = "pwd")
    public Map<String, Object> inner(Map<String, Object> args, Object second) {
        // The argument map is changed inside the call, so the test can tell the logged input from
        // the logged output.
        args.put("name", "changed");
        return args;
    }

    @StepLog
    public String inner(String name) {
        return name;
    }

    @StepLog
    public String boom() {
        throw new IllegalStateException("boom");
    }

    @StepLog(selfDefined = true)
    public Object custom() {
        // Sets a custom field for this call's record.
        LogContext.setSelfDefined("k", "v");
        return LogContext.getSelfDefined("k");
    }

    @Async
    @StepLog
    public Future<String> async() {
        // Read on the executor thread, so the result shows what trace that thread carries.
        TraceUtils.TraceBean trace = TraceUtils.cloneTrace();
        return new AsyncResult<>(Thread.currentThread().getName() + "," + (trace == null ? "none" : trace.getTraceId())
                + "," + LogContext.getSelfDefined("k"));
    }
}
