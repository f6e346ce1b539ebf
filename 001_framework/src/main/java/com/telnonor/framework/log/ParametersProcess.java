/*
 * Builds log text for a method's arguments and return value, masking the values that the method's
 * StepLog annotation marks as hidden. hiddenArgs and hiddenReturn read the annotation and merge
 * its fixed key list with keys returned by a HiddenOnCondition. That condition is named by class,
 * created by reflection and cached in a shared concurrent map. They then serialize with fastjson
 * and replace matching map values or XML element text with a four-asterisk mask. Null values,
 * throwables and primitive wrappers returned from a method skip the annotation check entirely.
 */
package com.telnonor.framework.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telnonor.framework.log.trace.DefaultHiddenOnCondition;
import com.telnonor.framework.log.trace.HiddenOnCondition;
import com.telnonor.framework.log.trace.annotation.StepLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ParametersProcess {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParametersProcess.class);
    /**
     * Keyed by fully qualified class name; entries are added only inside the synchronized
     * getHiddenOnCondition, while getCondition reads without locking.
     */
    private static final Map<String, HiddenOnCondition> conditions = Maps.newConcurrentMap();
    private static final String HIDDEN_MASK = "****";
    public static StepLog getStepLog(Method method){
        return method == null?null:method.getAnnotation(StepLog.class);
    }

    /**
     * Returns "" unless input logging is enabled and LogUtils.isNull rejects args. Masking works
     * on a JSON round-trip copy of args, so the caller's argument objects are not changed.
     */
    public static String hiddenArgs(Method method, Object[] args){
        if(method==null || LogUtils.isNull(args)){
            return "";
        }
        StepLog stepLog = getStepLog(method);
        if(stepLog==null || !stepLog.input()){
            return "";
        }
        if(stepLog.hiddenInput().length==0 && StringUtils.isEmpty(stepLog.hiddenInputOnCondition())){
            return getResultString(args);
        }
        List hiddenInputs = getInputHiddenList(args, stepLog);
        if(hiddenInputs.isEmpty()){
            return getResultString(args);
        }
        // A POJO argument comes back as a fastjson JSONObject, which is a Map, so it is masked by
        // the Map branch below.
        List list = JSONArray.parseArray(JSONArray.toJSONString(args));
        List<List<String>> hiddenList = getHiddenList(args, hiddenInputs);
        List maskedArgs = Lists.newArrayList();
        for (int i = 0; i < list.size(); i++) {
            // Arguments with no index entry or no keys are copied through unchanged.
            if(i>=hiddenList.size()){
                maskedArgs.add(list.get(i));
                continue;
            }
            List<String> keys = hiddenList.get(i);
            if(keys==null || keys.isEmpty()){
                maskedArgs.add(list.get(i));
                continue;
            }
            Object o = list.get(i);
            if(o==null || basicType(o)){
                maskedArgs.add(list.get(i));
                continue;
            }
            if(o instanceof String){
                String value = String.valueOf(o);
                for (String key : keys){
                    // Lookbehind and lookahead replace only the non-empty text between <key> and
                    // </key> that has no '<' in it; "<pwd>abc</pwd>" becomes "<pwd>****</pwd>",
                    // while an element holding child elements is left as it is.
                    value = value.replaceAll("(?<=<" + key + ">)[^<]+(?=</" + key + ">)", HIDDEN_MASK);
                }
                maskedArgs.add(value);
            }else if( o instanceof Map){
                Map map = (Map) o;
                // Only top-level map keys are masked here; a dotted key is split into index and
                // key by getHiddenList, not treated as a nested path.
                hiddenMapValue(map, keys);
                maskedArgs.add(map);
            }else if(o instanceof List){
                List elements = (List)o;
                List maskedElements = Lists.newArrayList();
                // Each element of a list argument gets the same keys as the list itself; nested
                // lists fall to the final else and pass through.
                for (int j = 0; j < elements.size(); j++) {
                    Object element = elements.get(j);
                    if(element==null || basicType(element)){
                        maskedElements.add(elements.get(j));
                        continue;
                    }
                    if(element instanceof String){
                        String value = String.valueOf(element);
                        for (String key : keys){
                            value = value.replaceAll("(?<=<" + key + ">)[^<]+(?=</" + key + ">)", HIDDEN_MASK);
                        }
                        maskedElements.add(value);
                    }else if( element instanceof Map){
                        Map map = (Map) element;
                        hiddenMapValue(map, keys);
                        maskedElements.add(map);
                    }else{
                        maskedElements.add(element);
                    }
                }
                maskedArgs.add(maskedElements);
            }else{
                maskedArgs.add(o);
            }
        }

        // Output is a JSON array with one entry per argument, in argument order.
        return JSON.toJSONString(maskedArgs);
    }

    /**
     * Static hiddenInput keys come first, then the condition's keys; duplicates are kept, which is
     * harmless because masking an already masked value changes nothing.
     */
    private static List getInputHiddenList(Object[] args, StepLog stepLog) {
        List hiddenInputs = Lists.newArrayList();
        if(stepLog.hiddenInput().length  != 0){
            hiddenInputs.addAll(Arrays.asList(stepLog.hiddenInput()));
        }
        if(StringUtils.isNotEmpty(stepLog.hiddenInputOnCondition())){
            HiddenOnCondition condition = getCondition(stepLog.hiddenInputOnCondition());
            String[] onCondition = condition.onCondition(args);
            if(onCondition != null && onCondition.length != 0) {
                hiddenInputs.addAll(Arrays.asList(onCondition));
            }
        }
        return hiddenInputs;
    }

    /**
     * Maps each key spec to an argument position. With two args, specs ["token", "1.pwd", "x.pwd",
     * "1.a.b"] give [[token], [pwd]]. A bare key targets argument 0. A non-numeric, negative or
     * out-of-range index is dropped by the catch or the bounds check, and so is any spec with
     * three or more segments.
     */
    private static List<List<String>> getHiddenList(Object[] args, List hiddenInputs) {
        List<List<String>> hiddenList = Lists.newArrayList();//位置 -> keys
        for (int i = 0; i < args.length; i++) {
            hiddenList.add(Lists.newArrayList());
        }
        for (Object hiddenInput : hiddenInputs) {
            List<String> keys = Splitter.on(".").splitToList(String.valueOf(hiddenInput));
            if(keys.size()==1){
                hiddenList.get(0).add(keys.get(0));
            }else if(keys.size()==2){
                try{
                    int index = Integer.parseInt(keys.get(0));
                    if( index >= hiddenList.size()){
                        continue;
                    }
                    hiddenList.get(index).add(keys.get(1));
                }catch (Exception e){
                    continue;
                }
            }
        }
        return hiddenList;
    }

    /**
     * The map becomes the only argument, so its hidden keys need no index prefix.
     */
    public static String hiddenArgs(Method method, Map reqMap){
        return hiddenArgs(method, new Object[]{reqMap});
    }

    public static String hiddenReturn(Method method, Object rvt, Object[] args){
        // These checks run before the annotation is read, so empty results, stack traces and
        // primitive wrappers are logged even when output logging is off.
        if(rvt==null || method ==null || "".equals(rvt)){
            return "";
        }
        if(rvt instanceof Throwable){
            return throwableResult((Throwable)rvt);
        }
        if(basicType(rvt)){
            return String.valueOf(rvt);
        }
        StepLog stepLog = getStepLog(method);
        if(stepLog==null || !stepLog.output()){
            return "";
        }
        if(stepLog.hiddenOutput().length==0 && StringUtils.isEmpty(stepLog.hiddenOutputOnCondition())){
            return getResultString(rvt);
        }
        // args are passed so that a condition can choose output keys based on the call's inputs.
        List hiddenOutputs = getOutputHiddenList(args, stepLog);
        if(hiddenOutputs.isEmpty()){
            return getResultString(rvt);
        }
        if(rvt instanceof String){
            return hiddenStringResult((String) rvt, hiddenOutputs);
        }else if(rvt instanceof List){
            return hiddenListResult((List) rvt, hiddenOutputs);
        }else if(rvt instanceof Set){
            // Sets and arrays are turned into lists so that they get the same element-by-element
            // map masking.
            return hiddenListResult(Lists.newArrayList((Set) rvt), hiddenOutputs);
        }else if(rvt.getClass().isArray()){
            return hiddenListResult(CollectionUtils.arrayToList(rvt), hiddenOutputs);
        }else if(rvt instanceof Map){
            // The JSON round trip copies the map, so the returned object itself is not modified.
            Map map = JSON.parseObject(JSON.toJSONString(rvt), Map.class);
            hiddenMapValue(map, hiddenOutputs);
            return JSON.toJSONString(map);
        }else{
            // A POJO is masked through its JSON object text, like a Map.
            return hiddenStringResult(JSON.toJSONString(rvt), hiddenOutputs);
        }
    }

    /**
     * Masks only top-level keys whose current value is non-null; keys that are absent or null stay
     * that way, and null or empty keys are skipped.
     */
    private static void hiddenMapValue(Map map, List hiddenOutputs) {
        for (Object hiddenKey : hiddenOutputs) {
            if(hiddenKey==null||"".equals(hiddenKey)){
                continue;
            }
            Object o = map.get(hiddenKey);
            if(o==null){
                continue;
            }
            map.put(hiddenKey, HIDDEN_MASK);
        }
    }

    /**
     * Follows a dotted path whose intermediate values are JSON text. With keys [data, pwd] and
     * data = {"pwd":"x"}, the text is parsed, pwd is masked in the parsed map and data is stored
     * back as the new JSON text. Values that are plain maps are not descended into.
     */
    private static void hiddenMap(Map strMap, List<String> keys) {
        Object o = strMap.get(keys.get(0));
        if(o==null){
            return;
        }else if(basicType(o)){
            // A wrapper value is masked only when it is the last path segment; otherwise the path
            // stops here.
            if(keys.size()==1){
                strMap.put(keys.get(0), HIDDEN_MASK);
            }
        }else if(o instanceof String){
            if(keys.size()==1){
                strMap.put(keys.get(0), HIDDEN_MASK);
                return;
            }
            String value = String.valueOf(o);
            try{
                Map map = JSON.parseObject(value);
                hiddenMap(map, keys.subList(1, keys.size()));
                strMap.put(keys.get(0), JSON.toJSONString(map));
            }catch (Exception e){
                if(e instanceof JSONException){
                    // Text that is not JSON is masked as XML only when exactly one path segment
                    // remains after this key.
                    if(keys.size()==2 && stringXml(value, keys.get(1))){
                        value = value.replaceAll("(?<=<" + keys.get(1) + ">)[^<]+(?=</" + keys.get(1) + ">)", HIDDEN_MASK);
                    }
                    strMap.put(keys.get(0), value);
                    return;
                }else if(e instanceof ClassCastException){
                    // JSON array text makes parseObject fail with a cast error, so the array is
                    // parsed again and masked element by element.
                    if(arrayText(e)){
                        List mapList = JSONArray.parseArray(value);
                        strMap.put(keys.get(0), JSON.toJSONString(hiddenList(mapList,keys.subList(1, keys.size()))));
                        return;
                    }
                }
            }

        }
    }

    /**
     * Element strings holding JSON objects are masked with the first key dropped; non-JSON strings
     * are masked as XML when one key is left. Nested lists keep the same keys, and wrapper values
     * are kept unchanged.
     */
    private static List hiddenList(List mapList, List<String> keys) {
        List list = Lists.newArrayList();
        for (Object o : mapList) {
            if(basicType(o)){
                list.add(o);
            }else if(o instanceof String){
                String value = String.valueOf(o);
                try {
                    Map map = JSON.parseObject(value);
                    hiddenMap(map, keys.subList(1, keys.size()));
                    list.add(JSON.toJSONString(map));
                } catch (Exception e) {
                    if(e instanceof JSONException){
                        if(keys.size()==1 && stringXml(value, keys.get(0))){
                            value = value.replaceAll("(?<=<" + keys.get(0) + ">)[^<]+(?=</" + keys.get(0) + ">)", HIDDEN_MASK);
                        }
                        list.add(value);
                    }
                    if(e instanceof ClassCastException){
                        if(arrayText(e)){
                            List nestedList = JSONArray.parseArray(value);
                            list.add(JSON.toJSONString(hiddenList(nestedList,keys)));
                        }
                    }
                }
            }else if(o instanceof List){
                list.add(hiddenList((List)o, keys));
            }else if(o instanceof Map){

            }
        }
        return list;
    }

    private static String hiddenListResult(List list, List hiddenOutputs) {
        try {
            // If any element cannot be converted to a Map, the catch below logs the whole list
            // unmasked.
            List<Map> mapList = JSONArray.parseArray(JSON.toJSONString(list), Map.class);
            for (Map map : mapList) {
                hiddenMapValue(map, hiddenOutputs);
            }
            return JSON.toJSONString(mapList);
        }catch(Exception e){
            return JSON.toJSONString(list);
        }
    }

    /**
     * JSON object text has its top-level keys masked, and other text is masked as XML elements.
     * Array text is recognised by arrayText, and then each element is masked as a map. Any other
     * failure returns the text unchanged.
     */
    private static String hiddenStringResult(String value, List hiddenOutputs) {
        try {
            Map oMap = JSON.parseObject(value);
            hiddenMapValue(oMap, hiddenOutputs);
            return JSON.toJSONString(oMap);
        }catch (Exception e){
            if(e instanceof JSONException){
                // Each hidden key is tried as an XML element name, and only elements whose opening
                // and closing tags are both present are rewritten.
                for (Object hidden : hiddenOutputs){
                    if(stringXml(value, String.valueOf(hidden))){
                        value = value.replaceAll("(?<=<" + hidden + ">)[^<]+(?=</" + hidden + ">)", HIDDEN_MASK);
                    }
                }
                return value;
            }else if(e instanceof ClassCastException){
                if(arrayText(e)){
                    List<Map> mapList = JSONArray.parseArray(value, Map.class);
                    for (Map map : mapList) {
                        hiddenMapValue(map, hiddenOutputs);
                    }
                    return JSON.toJSONString(mapList);
                }
            }
        }
        return value;
    }

    private static List getOutputHiddenList(Object[] args, StepLog stepLog) {
        List hiddenOutputs = Lists.newArrayList();
        if(stepLog.hiddenOutput().length  != 0){
            hiddenOutputs.addAll(Arrays.asList(stepLog.hiddenOutput()));
        }
        if(StringUtils.isNotEmpty(stepLog.hiddenOutputOnCondition())){
            HiddenOnCondition condition = getCondition(stepLog.hiddenOutputOnCondition());
            String[] onCondition = condition.onCondition(args);
            if(onCondition != null && onCondition.length != 0) {
                hiddenOutputs.addAll(Arrays.asList(onCondition));
            }
        }
        return hiddenOutputs;
    }

    private static String throwableResult(Throwable rvt) {
        StringWriter sw = new StringWriter();
        // The stack trace text also includes any causes that printStackTrace prints.
        PrintWriter pw = new PrintWriter(sw, true);
        rvt.printStackTrace(pw);
        pw.close();
        return sw.getBuffer().toString();
    }

    /**
     * True when JSON.parseObject failed on array text: fastjson (1.2.33 and older) then raises a
     * ClassCastException whose message, in Java 8's or Java 9+'s wording, holds this text.
     */
    private static boolean arrayText(Exception e) {
        return e.getMessage()!=null && e.getMessage().contains("com.alibaba.fastjson.JSONArray cannot be cast to ");
    }

    private static boolean stringXml(String value, String hidden) {
        return value.contains("<" + hidden + ">") && value.contains("</" + hidden + ">");
    }

    /**
     * String is left out on purpose, so that strings still reach JSON or XML masking; BigDecimal
     * and other Number types are not counted here.
     */
    private static boolean basicType(Object o) {
        return (o instanceof Character || o instanceof Byte || o instanceof Integer
                || o instanceof Long || o instanceof Boolean
                || o instanceof Double || o  instanceof Float || o instanceof Short);
    }

    private static String getResultString(Object rvt) {
        // Strings are returned as they are, not as quoted JSON strings.
        return rvt instanceof String ? (String) rvt : JSON.toJSONString(rvt);
    }

    /**
     * Fast path without a lock; on a miss the synchronized method checks again, so each class name
     * is instantiated at most once.
     */
    private static HiddenOnCondition getCondition(String conditionClass) {
        if(conditions.containsKey(conditionClass)){
            return conditions.get(conditionClass);
        }
        return getHiddenOnCondition(conditionClass);
    }

    private static synchronized HiddenOnCondition getHiddenOnCondition(String conditionClass) {
        if(conditions.containsKey(conditionClass)){
            return conditions.get(conditionClass);
        }
        HiddenOnCondition onCondition;
        try {
            // The class must have an accessible no-argument constructor. Any failure falls back to
            // DefaultHiddenOnCondition, which is then cached, so a bad class name logs its warning
            // only once.
            Class<HiddenOnCondition> clazz = (Class<HiddenOnCondition>) Class.forName(conditionClass);
            onCondition = clazz.newInstance();
        }catch (Exception e){
            LOGGER.warn("init class "+conditionClass + " error: ",e);
            onCondition = new DefaultHiddenOnCondition();
        }
        conditions.put(conditionClass, onCondition);
        return onCondition;
    }

    public static String encodeResult(String s) {
        try {
            // UTF-8 support is required on every Java platform, so the empty-string fallback below
            // only covers the checked exception.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        return "";
    }

    /**
     * Returns the URL-encoded text from TraceUtils only when the method's StepLog has selfDefined
     * enabled, and "" otherwise, including when method is null.
     */
    public static String selfDefined(Method method){
        StepLog stepLog = method == null ? null : method.getAnnotation(StepLog.class);
        if(stepLog != null && stepLog.selfDefined()){
            return encodeResult(TraceUtils.selfDefinedString());
        }
        return "";
    }

}
