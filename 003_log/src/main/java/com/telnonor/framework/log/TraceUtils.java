/*
 * Keeps a per-thread call trace: a trace ID, a stack of nested steps with start times and cached
 * arguments, and a map of custom values. The first before opens the trace, and each later before
 * pushes a step. after pops a step and returns its elapsed milliseconds, or the whole trace's time
 * once the stack is empty; clear drops the thread's trace. step renders the open steps as a path
 * such as 1-2. A bean can reach another thread through cloneTrace or beforeAsync plus setTrace,
 * and finishAsync counts those threads down.
 */
package com.telnonor.framework.log;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @description: 链路调用
 */
public class TraceUtils {
    /**
     * 多个字段直接以逗号分割
     */
    public static final String FIELD_SPLIT = ",";
    /**
     * Each thread holds its own bean; a bean only reaches another thread when setTrace installs
     * one there.
     */
    private static final ThreadLocal<TraceBean> threadSession = new ThreadLocal<>();

    /**
     * 接口调用前步骤进1
     *
     * @param traceId 链路ID
     */
    protected static void before(String traceId) {
        TraceBean traceBean = threadSession.get();
        // The first call only opens the trace and pushes no step, so the after paired with it sees
        // an empty stack.
        if (traceBean == null) {
            traceBean = new TraceBean();
            traceBean.setTraceId(traceId);
            threadSession.set(traceBean);
        } else {
            traceBean.before();
        }
    }

    /**
     * 接口调用结束后步骤退1
     *
     * @return 返回耗时
     */
    protected static int after() {
        final TraceBean traceBean = threadSession.get();
        if (traceBean == null) {
            return 0;
        }
        // 没有了则表示整条链路结束了
        if (traceBean.steps.isEmpty()) {
            return (int) (System.currentTimeMillis() - traceBean.startTime);
        } else {
            return traceBean.after();
        }
    }

    /**
     * 缓存参数，如果方法需要用到
     */
    protected static void cacheArgs(Object[] args) {
        final TraceBean traceBean = threadSession.get();
        // Args attach to the innermost open step and go away when it is popped; with no open step
        // the call does nothing, and the isEmpty check keeps peek from throwing.
        if (traceBean != null && !traceBean.steps.isEmpty() && traceBean.steps.peek() != null) {
            traceBean.steps.peek().args = args;
        }
    }

    /**
     * 获取缓存的参数
     */
    protected static Object[] getCacheArgs() {
        final TraceBean traceBean = threadSession.get();
        if (traceBean != null && !traceBean.steps.isEmpty() && traceBean.steps.peek() != null) {
            return traceBean.steps.peek().args;
        } else {
            return null;
        }
    }

    protected static void clear() {
        threadSession.remove();
    }

    public static TraceBean cloneTrace() {
        final TraceBean traceBean = threadSession.get();
        // The clone shares the selfDefined map with this bean. It gets its own copied steps, a
        // fresh async count and a new start time. Null when the thread has no trace.
        return traceBean == null ? null : traceBean.clone();
    }

    public static void setTrace(TraceBean traceBean) {
        threadSession.set(traceBean);
    }

    protected static String trace() {
        final TraceBean traceBean = threadSession.get();
        return traceBean == null ? "" : traceBean.getTraceId();
    }

    /**
     * 获取步骤
     *
     * @return 各层步骤以 - 连接；没有步骤时为 0
     */
    protected static String step() {
        final TraceBean traceBean = threadSession.get();
        return traceBean == null ? "" : traceBean.getStep();
    }

    /**
     * 异步线程开始
     */
    public static TraceBean beforeAsync() {
        final TraceBean traceBean = threadSession.get();
        // The same bean, not a copy, is returned, so an async thread that installs it with
        // setTrace shares step state and the async count with the caller.
        if (traceBean != null) {
            traceBean.increase();
        }
        return traceBean;
    }

    /**
     * 异步线程结束
     */
    public static void finishAsync(TraceBean traceBean) {
        // The worker's own trace is dropped before anything else, so the thread does not keep the
        // bean after the task.
        clear();
        if (traceBean == null) {
            return;
        }
        int result = traceBean.decrease();
        // Only the thread that brings the count to 0 runs this. The before/after pair advances the
        // step counter by one, as if one step ran: with step at 2, before pushes 3 and after
        // restores step to 3, so the caller's next step is numbered 4.
        if (result == 0) {
            // 调用方线程可能同时在用这个 bean
            synchronized (traceBean) {
                traceBean.before();
                traceBean.after();
            }
        }
    }

    protected static String createTrace() {
        // A random UUID with its four hyphens removed, leaving 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * 设置自定义全局参数
     */
    protected static void setSelfDefined(String key, Object val) {
        final TraceBean traceBean = threadSession.get();
        if (traceBean != null) {
            traceBean.setSelfDefined(key, val);
        }
    }

    /**
     * 获取自定义全局参数
     */
    protected static Object getSelfDefined(String key) {
        final TraceBean traceBean = threadSession.get();
        return traceBean == null ? null : traceBean.getSelfDefined(key);
    }

    /**
     * 获取自定义全局参数的json格式字段
     */
    protected static String selfDefinedString() {
        final TraceBean traceBean = threadSession.get();
        if (traceBean == null) {
            return "";
        }
        // Serialising iterates the map, and iterating a Collections.synchronizedMap must hold the
        // map's own lock to be consistent with concurrent puts.
        synchronized (traceBean.selfDefined) {
            return JSON.toJSONString(traceBean.selfDefined);
        }
    }

    /**
     * Trace state for one call chain; the private constructor means beans are made only by before
     * or clone.
     */
    public static class TraceBean implements Serializable {
        private String traceId;
        /**
         * Number of steps already opened at the current nesting level; before numbers its step one
         * higher and then resets this to 0 for that step's children.
         */
        private int step = 0;
        private Stack<StepBean> steps = new Stack<>();
        /**
         * Count of async threads begun through beforeAsync and not yet finished.
         */
        private AtomicInteger async = new AtomicInteger(0);
        private Map<String, Object> selfDefined = Collections.synchronizedMap(new HashMap<>());
        private long startTime = System.currentTimeMillis();

        private TraceBean() {
        }

        public String getTraceId() {
            return traceId;
        }

        public void setTraceId(String traceId) {
            // A null or empty ID gets a new one from createTrace.
            this.traceId = (traceId == null || traceId.length() == 0) ? createTrace() : traceId;
        }

        public String getStep() {
            if (steps.isEmpty()) {
                return "0";
            } else {
                StringBuilder stepSb = new StringBuilder();
                // Stack index 0 is the outermost step, so a stack holding 1 then 2 gives 1-2.
                for (int i = 0; i < steps.size(); i++) {
                    stepSb.append(steps.get(i).getStep());
                    if (i < steps.size() - 1) {
                        stepSb.append("-");
                    }
                }
                return stepSb.toString();
            }
        }

        public void setStep(int step) {
            this.step = step;
        }

        public synchronized void before() {
            // Example: at a fresh level step is 0, so the first child is 1; after it pops, step is
            // back to 1 and the next sibling gets 2.
            StepBean stepBean = new StepBean(++step);
            steps.push(stepBean);
            step = 0;
        }

        public synchronized int after() {
            // Restoring the popped step's number lets the next sibling continue from it. An empty
            // stack throws EmptyStackException, which TraceUtils.after avoids by checking first.
            StepBean stepBean = steps.pop();
            step = stepBean.getStep();
            return stepBean.cost();
        }

        /**
         * 耗时
         */
        public int cost() {
            return (int) (System.currentTimeMillis() - startTime);
        }

        public int getStepClone() {
            return step;
        }

        public Stack<StepBean> getSteps() {
            return steps;
        }

        public void setSteps(Stack<StepBean> steps) {
            this.steps = steps;
        }

        public void increase() {
            async.incrementAndGet();
        }

        public int decrease() {
            return async.decrementAndGet();
        }

        public void setSelfDefined(String key, Object val) {
            selfDefined.put(key, val);
        }

        public Object getSelfDefined(String key) {
            return selfDefined.get(key);
        }

        @Override
        public TraceBean clone() {
            TraceBean traceBean = new TraceBean();
            traceBean.setTraceId(getTraceId());
            traceBean.setStep(getStepClone());
            Stack<StepBean> clonedSteps = new Stack<>();
            for (StepBean stepBean : getSteps()) {
                // Copies keep the original start times, so their costs still count from when each
                // step began.
                clonedSteps.push(stepBean.clone());
            }
            traceBean.setSteps(clonedSteps);
            traceBean.selfDefined = selfDefined;
            return traceBean;
        }
    }

    /**
     * One open step: its number within its level, its start time, and any arguments cached by
     * cacheArgs.
     */
    private static class StepBean implements Serializable {
        private int step;
        private long start;
        private Object[] args;

        StepBean(int step) {
            this.step = step;
            start = System.currentTimeMillis();
        }

        int getStep() {
            return step;
        }

        /**
         * 耗时
         */
        int cost() {
            return (int) (System.currentTimeMillis() - start);
        }

        @Override
        public StepBean clone() {
            StepBean stepBean = new StepBean(step);
            stepBean.start = start;
            return stepBean;
        }
    }
}
