/*
 * Narrows Dubbo's provider list for each call to the providers whose URL "partition" parameter
 * equals the call's first argument, when that argument is a String or an enum. With no arguments,
 * a null first argument, another argument type or no matching provider, the list passes through
 * unchanged, so routing never leaves a call with fewer than the providers it already had.
 */
package com.telnonor.framework.dubbo.router;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.google.common.collect.Lists;

import java.util.List;

public class EcsPartitionRouter implements Router, Comparable<Router> {

    private final URL url;

    public EcsPartitionRouter(URL url) {
        // runtime=true: Dubbo then routes every call with its arguments, not only when providers change
        this.url = url.addParameter(Constants.RUNTIME_KEY, true);
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
        // 路由条件
        if (invokers == null || invokers.size() == 0) {
            return invokers;
        }
        Object[] args = RpcUtils.getArguments(invocation);
        if (null == args || args.length <= 0 || args[0] == null) {
            return invokers;
        }
        // String.valueOf uses toString, which for an enum is its constant name unless overridden;
        // e.g. an enum value NORTH routes to providers with partition=NORTH.
        if (args[0] instanceof String || args[0].getClass().isEnum()) {
            invokers = filter(invokers, String.valueOf(args[0]));
        }
        return invokers;
    }

    private <T> List<Invoker<T>> filter(List<Invoker<T>> invokers, String arg) {
        List<Invoker<T>> invokerList = Lists.newArrayList();
        for (Invoker<T> invoker : invokers) {
            String partition = invoker.getUrl().getParameter("partition", "");
            if (arg.equals(partition)) {
                invokerList.add(invoker);
            }
        }
        // No provider matched: fall back to the full list rather than an empty one.
        if (invokerList.isEmpty()) {
            return invokers;
        }
        return invokerList;
    }

    @Override
    public int compareTo(Router o) {
        // Routers of other classes compare lower, so this router sorts after them; two partition
        // routers order by their full URL strings.
        if (o == null || o.getClass() != EcsPartitionRouter.class) {
            return 1;
        }
        EcsPartitionRouter c = (EcsPartitionRouter) o;
        return this.url.toFullString().compareTo(c.url.toFullString());
    }
}
