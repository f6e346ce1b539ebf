/*
 * Wraps every task handed to the executor so it runs with the trace of the thread that submitted
 * it. Each execute, submit and submitListenable overload passes its task through getRunnable or
 * getCallable. Those take a copy of the current trace and an async state while still on the
 * submitting thread. The wrapper then installs the copy on the worker before the task runs, and
 * hands the state to TraceUtils.finishAsync afterwards.
 */
package com.telnonor.framework.config;

import com.telnonor.framework.log.TraceUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * 自定义执行器
 */
public class TraceThreadPoolExecutor extends ThreadPoolTaskExecutor {
    private final static Logger LOGGER = LoggerFactory.getLogger(TraceThreadPoolExecutor.class);

    @Override
    public void execute(Runnable task) {
        super.execute(getRunnable(task));
    }

    @Override
    public Future<?> submit(Runnable task) {
        return super.submit(getRunnable(task));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return super.submit(getCallable(task));
    }

    @Override
    public ListenableFuture<?> submitListenable(Runnable task) {
        return super.submitListenable(getRunnable(task));
    }

    @Override
    public <T> ListenableFuture<T> submitListenable(Callable<T> task) {
        return super.submitListenable(getCallable(task));
    }

    private Runnable getRunnable(final Runnable task) {
        // Called before the wrapper is returned, so it reads the submitting thread's trace, not
        // the worker's.
        final TraceUtils.TraceBean traceBean = TraceUtils.cloneTrace();
        final TraceUtils.TraceBean asyncState = TraceUtils.beforeAsync();
        return new Runnable() {
            @Override
            public void run() {
                TraceUtils.setTrace(traceBean);
                try {
                    task.run();
                } finally {
                    // In finally, so the async state is finished whether the task returns or
                    // throws.
                    TraceUtils.finishAsync(asyncState);
                }
            }
        };
    }

    private <T> Callable<T> getCallable(final Callable<T> task) {
        final TraceUtils.TraceBean traceBean = TraceUtils.cloneTrace();
        final TraceUtils.TraceBean asyncState = TraceUtils.beforeAsync();
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                // The same trace copy is installed before a Callable runs, and its result or
                // exception passes through unchanged.
                TraceUtils.setTrace(traceBean);
                try {
                    return task.call();
                } finally {
                    TraceUtils.finishAsync(asyncState);
                }
            }
        };
    }
}
