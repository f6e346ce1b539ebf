/*
 * Unit tests that call ParametersProcess.hiddenArgs and hiddenReturn directly with Methods found
 * by reflection, without a Spring context. They cover masking of maps, objects, lists, JSON and
 * XML strings, names supplied by a condition class, a condition class that cannot be found, and
 * input and output switched off. Masked values appear as "****".
 */
package com.telnonor.framework.log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.common.collect.ImmutableMap;
import com.telnonor.framework.log.trace.HiddenOnCondition;
import com.telnonor.framework.log.trace.annotation.StepLog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.*;

class MaskingTest {
    private static final Map<String, String> SECRET = ImmutableMap.of("name", "n", "pwd", "s");

    public static class User {
        public String name = "n";
        public String pwd = "s";
    }

    /**
     * Hides the field that the first argument's "hide" entry names.
     */
    public static class NamedByArgument implements HiddenOnCondition {
        @Override
        public String[] onCondition(Object[] args) {
            // String.valueOf turns a missing "hide" entry into "null".
            return new String[]{String.valueOf(((Map) args[0]).get("hide"))};
        }
    }

    /**
     * "pwd" applies to argument 0 and "1.pwd" to argument 1, as the first test shows.
     */
    @StepLog(hiddenInput = {"pwd", "1.pwd"}, hiddenOutput = "pwd")
    void masked(Object first, Object second) {
    }

    @StepLog(hiddenInputOnCondition = "com.telnonor.framework.log.MaskingTest$NamedByArgument",
            hiddenOutputOnCondition = "com.telnonor.framework.log.MaskingTest$NamedByArgument")
    void conditional(Object first) {
    }

    @StepLog(hiddenInputOnCondition = "no.such.Condition")
    void unknownCondition(Object first) {
    }

    @StepLog(input = false, output = false, hiddenInput = "pwd")
    void silent(Object first) {
    }

    /**
     * Returns the first declared method with the given name.
     */
    private static Method method(String name) throws Exception {
        for (Method method : MaskingTest.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void hiddenInputMasksArgumentZeroAndNumberedArguments() throws Exception {
        Method masked = method("masked");
        // Both a map and a plain object are written as JSON, with pwd replaced in each.
        assertEquals("[{\"name\":\"n\",\"pwd\":\"****\"},{\"name\":\"n\",\"pwd\":\"****\"}]",
                ParametersProcess.hiddenArgs(masked, new Object[]{SECRET, new User()}));
        // Elements of a list are masked one by one; an XML string is masked inside its tags and
        // keeps its element order.
        assertEquals("[[{\"name\":\"n\",\"pwd\":\"****\"}],\"<a><pwd>****</pwd><name>n</name></a>\"]",
                ParametersProcess.hiddenArgs(masked, new Object[]{Collections.singletonList(SECRET), "<a><pwd>s</pwd><name>n</name></a>"}));
    }

    @Test
    void hiddenOutputMasksEveryKindOfResult() throws Exception {
        Method masked = method("masked");
        String object = "{\"name\":\"n\",\"pwd\":\"****\"}";
        // The arguments are passed as null here because no condition class reads them.
        assertEquals(object, ParametersProcess.hiddenReturn(masked, SECRET, null));
        assertEquals(object, ParametersProcess.hiddenReturn(masked, new User(), null));
        assertEquals("[" + object + "]", ParametersProcess.hiddenReturn(masked, Collections.singletonList(new User()), null));
        // A string that parses as a JSON object or array is masked and written back as JSON.
        assertEquals(object, ParametersProcess.hiddenReturn(masked, "{\"name\":\"n\",\"pwd\":\"s\"}", null));
        assertEquals("[" + object + "]", ParametersProcess.hiddenReturn(masked, "[{\"name\":\"n\",\"pwd\":\"s\"}]", null));
        assertEquals("<a><pwd>****</pwd></a>", ParametersProcess.hiddenReturn(masked, "<a><pwd>s</pwd></a>", null));
    }

    @Test
    void conditionClassAddsNamesFromTheArguments() throws Exception {
        Object[] args = {ImmutableMap.of("hide", "token", "token", "t")};
        // The condition returns "token", so the token entry is masked while "hide" is kept.
        assertEquals("[{\"hide\":\"token\",\"token\":\"****\"}]", ParametersProcess.hiddenArgs(method("conditional"), args));
        assertEquals("{\"token\":\"****\"}", ParametersProcess.hiddenReturn(method("conditional"), ImmutableMap.of("token", "t"), args));
    }

    @Test
    void unknownConditionFallsBackToTheDefaultWithOneWarning() throws Exception {
        ListAppender<ILoggingEvent> warnings = new ListAppender<>();
        warnings.start();
        ((Logger) LoggerFactory.getLogger(ParametersProcess.class)).addAppender(warnings);
        for (int i = 0; i < 2; i++) {
            // Two calls, yet the check below expects one warning; the arguments come back
            // unmasked.
            assertEquals("[{\"name\":\"n\",\"pwd\":\"s\"}]", ParametersProcess.hiddenArgs(method("unknownCondition"), new Object[]{SECRET}));
        }
        assertEquals(1, warnings.list.size());
        assertTrue(warnings.list.get(0).getFormattedMessage().contains("no.such.Condition"));
    }

    @Test
    void inputAndOutputCanBeSwitchedOff() throws Exception {
        // input = false yields an empty string even though hiddenInput names pwd.
        assertEquals("", ParametersProcess.hiddenArgs(method("silent"), new Object[]{SECRET}));
        assertEquals("", ParametersProcess.hiddenReturn(method("silent"), SECRET, null));
    }
}
