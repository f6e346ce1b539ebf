/*
 * Calls LoggedBean in the running context with trace T1 started before each test and checks the
 * records it writes: field 0 holds the trace id, 3 the step number, 4 the arguments, 5 the result,
 * 6 the custom fields and 7 a number. Async calls are checked for the trace and custom field they
 * carry to the executor thread.
 */
package com.telnonor.framework.log;

import com.google.common.collect.ImmutableMap;
import com.telnonor.framework.FrameworkTestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.*;

class StepLogTest extends FrameworkTestBase {
    private static final String BEAN = LoggedBean.class.getName();
    @Autowired
    private LoggedBean bean;

    @BeforeEach
    void startTrace() {
        TraceUtils.clear();
        TraceUtils.before("T1");
    }

    @Test
    void stepLogMethodWritesARecordPerCallWithNumberedSteps() throws Exception {
        assertEquals("nn", bean.outer("n"));
        List<String[]> inner = records(BEAN + ".inner");
        assertEquals(2, inner.size());
        // The two inner calls are numbered under outer's step "1", as "1-1" and "1-2"; with no
        // custom fields field 6 is empty.
        assertArrayEquals(new String[]{"T1", "1-1", "[\"n\"]", "n", ""},
                new String[]{inner.get(0)[0], inner.get(0)[3], decode(inner.get(0)[4]), decode(inner.get(0)[5]), inner.get(0)[6]});
        assertEquals("1-2", inner.get(1)[3]);
        String[] outer = records(BEAN + ".outer").get(0);
        assertEquals("1", outer[3]);
        assertEquals("nn", decode(outer[5]));
        // Field 7 holds digits only.
        assertTrue(outer[7].matches("\\d+"));
    }

    @Test
    void argumentsAreLoggedAsCalledAndMasked() throws Exception {
        Map<String, Object> args = new HashMap<>(ImmutableMap.of("name", "n", "pwd", "s"));
        bean.inner(args, ImmutableMap.of("pwd", "t"));
        String[] record = records(BEAN + ".inner").get(0);
        // The input shows name "n" as it was at the call, and output shows "changed", with pwd
        // masked in both arguments and the result.
        assertEquals("[{\"name\":\"n\",\"pwd\":\"****\"},{\"pwd\":\"****\"}]", decode(record[4]));
        assertEquals("{\"name\":\"changed\",\"pwd\":\"****\"}", decode(record[5]));
    }

    @Test
    void throwingMethodLogsItsStackTrace() throws Exception {
        assertThrows(IllegalStateException.class, bean::boom);
        String result = decode(records(BEAN + ".boom").get(0)[5]);
        assertTrue(result.startsWith("java.lang.IllegalStateException: boom") && result.contains("\tat "), result);
    }

    @Test
    void customFieldsShowInTheRecord() throws Exception {
        assertEquals("v", bean.custom());
        // Custom fields are written to field 6 as a JSON object.
        assertEquals("{\"k\":\"v\"}", decode(records(BEAN + ".custom").get(0)[6]));
    }

    @Test
    void asyncMethodRunsOnTheTraceExecutorWithTheCallersTrace() throws Exception {
        LogContext.setSelfDefined("k", "v");
        String seen = bean.async().get();
        // The task runs on a MyTaskExecutor thread and sees the caller's trace T1 and custom field
        // "v"; no record is found under async's name.
        assertTrue(seen.matches("MyTaskExecutor-\\d+,T1,v"), seen);
        assertTrue(records(BEAN + ".async").isEmpty());

        TraceUtils.clear();
        // After clear, the executor thread sees no trace and the custom field reads null.
        assertTrue(bean.async().get().matches("MyTaskExecutor-\\d+,none,null"));
    }
}
