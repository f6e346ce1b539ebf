/*
 * Dubbo router factory that builds a new partition router around each router URL passed in; NAME
 * holds its extension name.
 */
package com.telnonor.framework.dubbo.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;

public class EcsPartitionRouterFactory   implements RouterFactory {

    public static final String NAME = "partition";

    @Override
    public Router getRouter(URL url) {
        return new EcsPartitionRouter(url);
    }

}
