/*
 * Holds the Dubbo reference to EchoService that the tests call through.
 */
package com.telnonor.framework.demo;

import com.alibaba.dubbo.config.annotation.Reference;

import org.springframework.stereotype.Component;

@Component
public class EchoClient {
    @Reference
    public EchoService echo;
}
