/*
 * Servlet filter that writes one comma-separated log line per HTTP request, in the same field
 * layout as the StepLog aspect. Before the chain it starts a trace from the traceId header, copies
 * request parameters and looks up the Spring MVC handler method; it then wraps the response so its
 * body can be read back. In finally, whether the chain returned or threw, it picks the body or the
 * exception as the result, logs it and clears TraceUtils. Requests under ignored path prefixes
 * skip all of this and pass straight through.
 */
package com.telnonor.framework.log;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.google.common.collect.Maps;
import com.telnonor.framework.log.trace.annotation.StepLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.ServletRequestPathUtils;

@WebFilter(urlPatterns = "/A",filterName = "loggingFilter")
public class LoggingFilter implements Filter {
    protected static final Logger logger = LoggerFactory.getLogger(LoggingFilter.class);
    /**
     * Matched as prefixes with startsWith, so /health/db and /infoPage are skipped as well as
     * /health and /info.
     */
    private static final List<String> IGNORE_URL = Arrays.asList("/trace", "/autoconfig", "/env", "/auditevents",
            "/dump", "/info", "/loggers", "/metrics", "/heapdump", "/configprops", "/health", "/beans",
            "/mappings", "/favicon.ico", "/swagger-ui.html"/*swagger index.html*/);

    private static boolean shouldLog(HttpServletRequest request) {
        if (request == null) return false;
        return IGNORE_URL.stream().noneMatch(uri -> request.getRequestURI().startsWith(uri));
    }

    private boolean isBinaryContent(HttpServletRequest request) {
        // Content types are matched by major-type prefix, e.g. image/png or video/mp4; a request
        // without a content type counts as not binary.
        if (request.getContentType() == null) return false;
        return request.getContentType().startsWith("image") || request.getContentType().startsWith("video")
                || request.getContentType().startsWith("audio");
    }

    private boolean isMultipart(HttpServletRequest request) {
        return request.getContentType() != null && request.getContentType().startsWith("multipart/form-data");
    }

    private boolean isBinaryContent(HttpServletResponse response) {
        if (response.getContentType() == null) return false;
        return response.getContentType().startsWith("image") || response.getContentType().startsWith("video")
                || response.getContentType().startsWith("audio");
    }

    private boolean isMultipart(HttpServletResponse response) {
        return response.getContentType() != null && response.getContentType().startsWith("multipart/form-data");
    }

    /**
     * Masked arguments and return are written only when a handler method was found; otherwise both
     * fields stay empty. hiddenReturn gets the parameter map wrapped as a one-element array in the
     * place of the argument list.
     */
    private void logResponse(HttpServletRequest request, Object response,Map args,HandlerMethod method,StepLog stepLog) {
        StringBuilder msg=new StringBuilder();
        msg.append(TraceUtils.trace()).append(",");
        msg.append(TraceUtils.createTrace()).append(",");
        msg.append(request.getRequestURI()).append(",");//service
        msg.append(TraceUtils.step()).append(",");
        // 请求参数
        String stringArgs=method==null?null:ParametersProcess.hiddenArgs(method.getMethod(),args);
        msg.append(method!=null && !StringUtils.isEmpty(stringArgs)?ParametersProcess.encodeResult(stringArgs):"").append(",");
        // 返回参数
        String stringReturn=method==null?null:ParametersProcess.hiddenReturn(method.getMethod(),response,new Object[]{args});
        msg.append(method!=null && !StringUtils.isEmpty(stringReturn)?ParametersProcess.encodeResult(stringReturn):"").append(",");
        msg.append(ParametersProcess.encodeResult(TraceUtils.selfDefinedString())).append(",");
        msg.append(TraceUtils.after());

        SbdfLogger.logger(msg.toString());
        // 清除
        TraceUtils.clear();
    }

    // 不支持的内容返回空
    private String getResp(ResponseWrapper response, StepLog stepLog){
        if(isMultipart(response) || isBinaryContent(response)){
            return "";
        }
        // 无stepLog注解或者output为false
        if(stepLog==null || !stepLog.output()) return "";
        // Decodes the captured bytes with the response's character encoding; an unsupported
        // encoding or any other failure gives an empty body.
        try{
            return new String(response.toByteArray(), response.getCharacterEncoding());
       }catch (Exception e){
            return "";
       }
    }

    /**
     * Finds the handler before DispatcherServlet runs, using the first
     * RequestMappingHandlerMapping bean in the context or its ancestors; returns the first mapping
     * whose matching condition is non-null in getHandlerMethods iteration order, or null when none
     * matches or no such mapping bean exists.
     */
    private HandlerMethod method(HttpServletRequest request) {
        WebApplicationContext appContext = WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());

        final Map<String, HandlerMapping> allRequestMappings = BeanFactoryUtils.beansOfTypeIncludingAncestors(appContext, HandlerMapping.class, true, false);

        for (HandlerMapping handlerMapping : allRequestMappings.values()) {
            if (handlerMapping instanceof RequestMappingHandlerMapping) {
                RequestMappingHandlerMapping requestMappingHandlerMapping = (RequestMappingHandlerMapping) handlerMapping;
                // 在 DispatcherServlet 之前匹配，请求路径要先按映射的方式解析
                if (requestMappingHandlerMapping.getPatternParser() != null) {
                    // getMatchingCondition reads the cached lookup path, so it must be parsed
                    // first whichever path matching mode the mapping uses.
                    ServletRequestPathUtils.parseAndCache(request);
                } else {
                    requestMappingHandlerMapping.getUrlPathHelper().resolveAndCacheLookupPath(request);
                }
                Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestMappingHandlerMapping.getHandlerMethods();
                for (Map.Entry<RequestMappingInfo, HandlerMethod> requestMappingInfoHandlerMethodEntry : handlerMethods.entrySet()) {
                    RequestMappingInfo mappingInfo = requestMappingInfoHandlerMethodEntry.getKey();
                    HandlerMethod method = requestMappingInfoHandlerMethodEntry.getValue();
                    RequestMappingInfo condition = mappingInfo.getMatchingCondition(request);
                    if (condition != null) {
                        return method;
                    }
                }
                // Only the first request-mapping bean is searched.
                break;
            }
        }
        return null;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // 如果是HttpServletRequest需要转换
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // 如果是HttpServletResponse需要转换
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        boolean shouldLog = shouldLog(request);
        Map args=null;
        HandlerMethod method=null;
        StepLog stepLog=null;
        if (shouldLog) {
            // A missing traceId header passes null to TraceUtils.before.
            TraceUtils.before(request.getHeader("traceId"));
            args=getArgs(request);
            method=method(request);
            //方法标注注解
            stepLog = method==null?null:method.getMethodAnnotation(StepLog.class);
        }
        Throwable throwable = null;
        try {
            // The wrapper replaces the response passed down the chain; finally casts it back to
            // read the captured body.
            response=new ResponseWrapper(response);
            filterChain.doFilter(request, response);
        } catch (Exception e) {
            // Only Exceptions are caught; on an Error throwable stays null and finally treats the
            // request like a normal return.
            throwable = e;
            throw e;
        } finally {
            if (shouldLog) {//获取响应内容
                // 未标注或者isMultipart(response) 或者 isBinaryContent(response) 时为空
                Object result=(method!=null && throwable==null)?getResp((ResponseWrapper)response,stepLog):throwable;
                logResponse(request,result,args,method,stepLog);
            }
        }
    }

    /**
     * Only the first value of each parameter is kept, e.g. ?id=1&id=2 records id=1; multipart and
     * binary bodies give an empty map.
     */
    private Map getArgs(HttpServletRequest request){
        Map params= Maps.newHashMap();
        if(isMultipart(request) || isBinaryContent(request)){
            return params;
        }
        Enumeration<String> paramNames = request.getParameterNames();
        while(paramNames.hasMoreElements()){
            String key=paramNames.nextElement();
            params.put(key,request.getParameter(key));
        }
        return params;
    }

    @Override
    public void destroy() {
    }

}
