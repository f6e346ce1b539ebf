package com.telnonor.framework.demo;

import com.telnonor.framework.log.trace.annotation.StepLog;

public interface EchoService {
    enum Part { p1, p2, p9 }

    @StepLog(hiddenInput = "1.pwd")
    String echo(String partition, java.util.Map<String, String> body);

    @StepLog
    String where(Part part);

    @StepLog
    String fail(String message);

    /**
     * The trace id the provider's thread holds, "none" without one.
     */
    String heldTrace(String partition);
}
