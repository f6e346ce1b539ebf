/*
 * Provider-side step-log filter. For a logged method, it starts the trace from the caller's trace
 * attachment. It clears the trace state after every call, logged or not, because afterInvoke runs
 * in the base class's finally block.
 */
package com.telnonor.framework.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.telnonor.framework.log.ParametersProcess;

import java.lang.reflect.Method;

/**
 * 中间件服务 -> 中间件服务 记录日志的dubbo拦截器
 */
@Activate(group = "provider")
public class EcsProviderStepLogFilter extends StepLogFilter {
    @Override
    protected void afterInvoke() {
        clear();
    }

    @Override
    protected void beforeInvoke(boolean shouldLogger, Invocation invocation) {
        if (!shouldLogger) {
            return;
        }
        // 获得上级的 trace
        String traceId = "";
        if (invocation instanceof RpcInvocation) {
            RpcInvocation inv = (RpcInvocation) invocation;
            // Empty when the caller sent no trace attachment, and before then starts from an empty
            // parent id.
            traceId = inv.getAttachment("trace", "");
        }
        before(traceId);
    }

    @Override
    protected String getSelfDefined(Method method) {
        // The method argument is not read; the field is selfDefinedString, encoded like the other
        // logged fields.
        return ParametersProcess.encodeResult(selfDefinedString());
    }
}
