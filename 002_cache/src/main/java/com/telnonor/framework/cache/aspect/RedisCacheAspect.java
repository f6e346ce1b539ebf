/*
 * Wraps each method annotated with RedisCache in a read-through cache: it builds a key from
 * prefix, first argument and suffix, then looks it up in the named Redis. On a miss it runs the
 * method and stores the result as JSON, with an expiry if one is given. On a hit the method is
 * skipped and the stored JSON is returned.
 */
package com.telnonor.framework.cache.aspect;

import com.ailk.client.RedisUtils;
import com.alibaba.fastjson.JSON;
import com.telnonor.framework.cache.annotation.RedisCache;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(3)
@Aspect
@Component
public class RedisCacheAspect {

    @Pointcut("@annotation(com.telnonor.framework.cache.annotation.RedisCache)")
    public void redisCache() {
    }


    @Around("redisCache()")
    public Object aroundMethod(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        RedisCache redisCache = method.getAnnotation(RedisCache.class);

        // If the resolved method carries no annotation, the call simply runs uncached.
        if (redisCache == null) {
            return joinPoint.proceed();
        }

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(redisCache.prefix());
        Object[] args = joinPoint.getArgs();
        // Only the first argument enters the key, e.g. prefix "u:", argument 42, suffix ":v" gives
        // "u:42:v".
        keyBuilder.append(args.length > 0 ? args[0] : "");
        keyBuilder.append(redisCache.suffix());
        String key = keyBuilder.toString();
        String resultInfo = RedisUtils.get(key, redisCache.redisName());

        // 缓存中没有数据时，执行方法并写入缓存
        if(StringUtils.isEmpty(resultInfo)){
            Object result = joinPoint.proceed();
            if(StringUtils.isEmpty(redisCache.expire())){
                RedisUtils.set(key, JSON.toJSONString(result), redisCache.redisName());
            }else {
                // A non-numeric expire throws NumberFormatException here, after the method has
                // already run.
                RedisUtils.set(key, Long.parseLong(redisCache.expire()), JSON.toJSONString(result), redisCache.redisName());
            }
            return result;
        }
        // 缓存的 JSON 通过 FastJson 转为方法声明的返回类型（POJO、List、Set 等）
        return JSON.parseObject(resultInfo, method.getGenericReturnType());
    }
}
