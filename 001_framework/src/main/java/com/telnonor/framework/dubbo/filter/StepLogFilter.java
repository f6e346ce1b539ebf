/*
 * Base class of the Dubbo step-log filters. invoke finds the interface method and decides from its
 * @StepLog annotation and the INFO level whether to log. It then runs the subclass hook
 * beforeInvoke, copies the arguments and calls the next invoker. In a finally block it writes one
 * comma-separated line and runs afterInvoke. Subclasses decide how the trace starts and ends and
 * what the self-defined field holds, while the trace helpers come from extending TraceUtils.
 */
package com.telnonor.framework.dubbo.filter;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.telnonor.framework.log.LogUtils;
import com.telnonor.framework.log.ParametersProcess;
import com.telnonor.framework.log.SbdfLogger;
import com.telnonor.framework.log.TraceUtils;
import com.telnonor.framework.log.trace.annotation.StepLog;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录日志的dubbo拦截器
 */
public abstract class StepLogFilter extends TraceUtils implements Filter {
    private final static Logger LOGGER = LoggerFactory.getLogger(StepLogFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // Null when the lookup fails, because getMethod swallows the exception.
        Method method = getMethod(invoker, invocation);
        // 需不需要打印标记
        boolean shouldLogger = shouldLogger(ParametersProcess.getStepLog(method));
        String service = getService(invoker, invocation);
        // 进入程序前的准备工作
        beforeInvoke(shouldLogger, invocation);
        // 记录传入的参数
        Object[] args = getArgs(shouldLogger, invocation);
        // beforeInvoke and the argument copy both run before the call. If invoke throws, result
        // stays null and getResult logs the no-response text before the exception propagates.
        Result result = null;
        try {
            result = invoker.invoke(invocation);
            return result;
        } finally {
            // 记录传出的参数
            if (shouldLogger) {
                // Uses the arguments copied before the call, so the line shows them as they were
                // when sent.
                logger(method, service, args, getResult(result, method, args));
            }
            // Runs after the line is written, so the provider clears its trace only once the trace
            // has been logged.
            afterInvoke();
        }
    }

    /**
     * 拷贝传入的参数，保证日志输出的是调用前的值
     */
    private Object[] getArgs(boolean shouldLogger, Invocation invocation) {
        if (!shouldLogger) {
            return null;
        }
        // Both null and zero-length argument arrays give null, which is what hiddenArgs then
        // receives.
        Object[] args = invocation.getArguments();
        if (args == null || args.length == 0) {
            return null;
        }
        return LogUtils.objectClone(args);
    }

    protected abstract void afterInvoke();

    protected abstract void beforeInvoke(boolean shouldLogger, Invocation invocation);

    protected abstract String getSelfDefined(Method method);

    /**
     * 输出日志内容
     */
    protected void logger(Method method, String service, Object[] args, String result) {
        StringBuilder msg = new StringBuilder();
        // Field order is trace, created trace, service, step, encoded args, encoded result,
        // self-defined value, then the after value. An empty args or result field leaves nothing
        // between its commas.
        msg.append(trace()).append(",");
        msg.append(createTrace()).append(",");
        msg.append(service).append(",");
        msg.append(step()).append(",");
        String stringArgs = ParametersProcess.hiddenArgs(method, args);
        msg.append(StringUtils.isEmpty(stringArgs) ? "" : ParametersProcess.encodeResult(stringArgs)).append(",");

        msg.append(StringUtils.isEmpty(result) ? "" : ParametersProcess.encodeResult(result)).append(",");
        msg.append(getSelfDefined(method)).append(",");
        msg.append(after());
        SbdfLogger.logger(msg.toString());
    }

    private String getService(Invoker<?> invoker, Invocation invocation) {
        // For example, method sayHello on interface com.x.Greeter gives com.x.Greeter.sayHello.
        return invoker.getInterface().getName() + "." + invocation.getMethodName();
    }

    /**
     * 是否应该记录日志
     */
    protected boolean shouldLogger(StepLog stepLog) {
        // A method without @StepLog is never logged, and no call is logged while INFO is disabled
        // for this class's logger.
        return stepLog != null && LOGGER.isInfoEnabled();
    }

    protected Method getMethod(Invoker<?> invoker, Invocation invocation) {
        try {
            return invoker.getInterface().getMethod(invocation.getMethodName(), invocation.getParameterTypes());
        } catch (Exception e) {
            // Any lookup failure, such as no method with that name and parameter types, gives null
            // instead of an exception.
            return null;
        }
    }

    protected String getResult(Result result, Method method, Object[] args) {
        // 返回值为空
        if (result == null) {
            // Reached when invoker.invoke threw, because result is only assigned when it returns.
            return "Call dubbo but no response.";
        }
        // A result that carries an exception logs that exception in place of the value.
        return ParametersProcess.hiddenReturn(method, result.getException() == null ? result.getValue() : result.getException(), args);
    }
}
