/*
 * Consumer-side step-log filter. For a method marked for logging, it starts a trace with an empty
 * parent id and sends that trace to the provider as the trace attachment. Unlike the provider
 * filter, it leaves the trace in place after the call, and its extra field comes from
 * ParametersProcess.selfDefined for the method.
 */
package com.telnonor.framework.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.telnonor.framework.log.ParametersProcess;

import java.lang.reflect.Method;

/**
 * WEB -> 中间件服务 记录日志的dubbo拦截器
 */
@Activate(group = "consumer")
public class EcsConsumerStepLogFilter extends StepLogFilter {
    @Override
    protected void afterInvoke() {
        // 与 Provider 不同，这里不清除 trace 数据
    }

    @Override
    protected void beforeInvoke(boolean shouldLogger, Invocation invocation) {
        if (!shouldLogger) {
            return;
        }
        before("");
        // Only an RpcInvocation lets attachments be set; other invocation types go out without the
        // trace.
        if (invocation instanceof RpcInvocation) {
            RpcInvocation inv = (RpcInvocation) invocation;
            // 传递 trace
            inv.setAttachment("trace", trace());
        }
    }

    @Override
    protected String getSelfDefined(Method method) {
        return ParametersProcess.selfDefined(method);
    }
}
