/*
 * Checks that a trace id set on the calling thread outlasts two async tasks finished on other
 * threads, and that the caller's next step is then numbered 2.
 */
package com.telnonor.framework.log;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TraceUtilsTest {
    @AfterEach
    void clearTrace() {
        TraceUtils.clear();
    }

    /**
     * Joining makes the caller continue only after the task has finished.
     */
    private static void finishOnAnotherThread(TraceUtils.TraceBean asyncState) throws InterruptedException {
        Thread worker = new Thread(() -> TraceUtils.finishAsync(asyncState));
        worker.start();
        worker.join();
    }

    @Test
    void callersNextStepComesAfterItsAsyncWorkOnceTheLastTaskEnds() throws Exception {
        TraceUtils.before("T");
        TraceUtils.TraceBean first = TraceUtils.beforeAsync();
        TraceUtils.TraceBean second = TraceUtils.beforeAsync();
        assertEquals("T", TraceUtils.cloneTrace().getTraceId());
        finishOnAnotherThread(first);
        finishOnAnotherThread(second);

        TraceUtils.before("");
        assertEquals("T", TraceUtils.trace());
        assertEquals("2", TraceUtils.step());
    }
}
