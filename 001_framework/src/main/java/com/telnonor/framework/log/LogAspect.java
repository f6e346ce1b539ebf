/*
 * Intercepts methods annotated with StepLog to write one comma-separated log line per call.
 * doBefore opens a trace step and caches a serialized copy of the arguments in TraceUtils;
 * doAfterReturning, also run when the method throws, reads that cache to build the line and hands
 * it to SbdfLogger. Classes annotated with RestController or Controller and methods annotated with
 * Async are skipped by both advices with the same checks, so a skipped call neither opens nor
 * closes a step.
 */
package com.telnonor.framework.log;

import com.telnonor.framework.log.trace.annotation.StepLog;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;

/**
 * controller中的类忽略
 *
 * 这里实现只针对Service
 *
 * 异步方法忽略
 *
 * 优先级最高
 *
 */
@Order(1)
@Aspect
@Component
public class LogAspect {

    @Pointcut("@annotation(com.telnonor.framework.log.trace.annotation.StepLog)")
    public void stepLog(){}

    @Before("stepLog()")
    public void doBefore(JoinPoint joinPoint){
        //取参数
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        //方法体如果不是过滤的
        RestController restController=joinPoint.getTarget().getClass().getAnnotation(RestController.class);
        // Checked on the target object's class; HTTP requests are logged by LoggingFilter instead.
        if(restController!=null) return;
        Controller controller= joinPoint.getTarget().getClass().getAnnotation(Controller.class);
        if(controller!=null) return;

        Method method=signature.getMethod();
        //不是异步的
        Async async = method.getAnnotation(Async.class);
        if(async!=null) return;
        //方法标注注解
        StepLog stepLog = method.getAnnotation(StepLog.class);
        if(stepLog!=null){
            //追加trace
            TraceUtils.before(TraceUtils.trace());
            //缓存参数,异常需要
            TraceUtils.cacheArgs(LogUtils.objectClone(joinPoint.getArgs()));
        }
    }

    @AfterReturning(pointcut = "stepLog()",returning = "rvt")
    public void doAfterReturning(JoinPoint joinPoint,Object rvt){
        //取参数
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        //方法体如果不是过滤的
        RestController restController=joinPoint.getTarget().getClass().getAnnotation(RestController.class);
        if(restController!=null) return;
        Controller controller= joinPoint.getTarget().getClass().getAnnotation(Controller.class);
        if(controller!=null) return;
        Method method=signature.getMethod();
        //不是异步的
        Async async = method.getAnnotation(Async.class);
        if(async!=null) return;

        //方法标注注解
        StepLog stepLog = method.getAnnotation(StepLog.class);
        if(stepLog!=null){
            // Declaring type plus method name, e.g. com.example.OrderService.create.
            String service=signature.getDeclaringTypeName()+"."+method.getName();
            logger(method,service,rvt);
        }
    }

    private void logger(Method method,String service,Object rvt) {
        // Field order: trace, created trace, service, step, masked args, masked return, custom
        // fields, then the value TraceUtils.after returns; empty masked values become empty fields
        // so positions stay fixed.
        StringBuilder msg=new StringBuilder();
        msg.append(TraceUtils.trace()).append(",");
        msg.append(TraceUtils.createTrace()).append(",");
        msg.append(service).append(",");
        msg.append(TraceUtils.step()).append(",");
        // 请求参数
        String stringArgs=ParametersProcess.hiddenArgs(method,TraceUtils.getCacheArgs());
        msg.append(StringUtils.isEmpty(stringArgs)?"":ParametersProcess.encodeResult(stringArgs)).append(",");
        // 返回参数
        String stringReturn=ParametersProcess.hiddenReturn(method,rvt,TraceUtils.getCacheArgs());
        msg.append(StringUtils.isEmpty(stringReturn)?"":ParametersProcess.encodeResult(stringReturn)).append(",");
        msg.append(ParametersProcess.selfDefined(method)).append(",");
        msg.append(TraceUtils.after());

        SbdfLogger.logger(msg.toString());
    }

    @AfterThrowing(pointcut = "stepLog()",throwing = "ex")
    public void doAfterThrowing(JoinPoint joinPoint,Throwable ex){
        // The exception takes the place of the return value, so it is masked and logged in the
        // return field.
        doAfterReturning(joinPoint,ex);
    }

}
