/*
 * Sends HTTP requests with a traceId header through TestRestTemplate to a test controller and
 * checks the step-log record written for them: the trace id from the header, the query parameters
 * as JSON with pwd masked, the response body as the result, an empty result when output is off,
 * the stack trace when the handler throws, and no record under the path /B.
 */
package com.telnonor.framework.log;

import com.telnonor.framework.FrameworkTestBase;
import com.telnonor.framework.log.trace.annotation.StepLog;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.*;

class LoggingFilterTest extends FrameworkTestBase {
    @Autowired
    private TestRestTemplate http;

    @RestController
    public static class AController {
        /**
         * Masks the pwd query parameter in the record's input field.
         */
        @StepLog(hiddenInput = "pwd")
        @RequestMapping(value = "/A", method = RequestMethod.GET)
        public String get(@RequestParam String name) {
            return "hello " + name;
        }

        /**
         * Mapped to both /A and /B; output = false leaves the record's result empty.
         */
        @StepLog(output = false)
        @RequestMapping(value = {"/A", "/B"}, method = RequestMethod.POST)
        public String post() {
            return "quiet";
        }

        @StepLog
        @RequestMapping(value = "/A", method = RequestMethod.DELETE)
        public String delete() {
            throw new IllegalStateException("broken");
        }
    }

    private ResponseEntity<String> call(HttpMethod method, String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("traceId", "T1");
        // Every request carries name=n and pwd=s and the trace id T1.
        return http.exchange(path + "?name=n&pwd=s", method, new HttpEntity<>(headers), String.class);
    }

    @Test
    void requestToAWritesOneRecordWithMaskedParametersAndTheBody() throws Exception {
        assertEquals("hello n", call(HttpMethod.GET, "/A").getBody());
        // Waits for the record, which may be written after the client already has the response.
        List<String[]> records = records("/A", 1);
        assertEquals(1, records.size());
        assertEquals("T1", records.get(0)[0]);
        assertEquals("[{\"name\":\"n\",\"pwd\":\"****\"}]", decode(records.get(0)[4]));
        assertEquals("hello n", decode(records.get(0)[5]));
    }

    @Test
    void outputFalseThrowingHandlersAndOtherPaths() throws Exception {
        assertEquals("quiet", call(HttpMethod.POST, "/A").getBody());
        assertEquals("", records("/A", 1).get(0)[5]);

        ResponseEntity<String> failed = call(HttpMethod.DELETE, "/A");
        assertEquals(500, failed.getStatusCodeValue());
        // The POST and the DELETE both write under /A, so the failed call's record is the second.
        assertTrue(decode(records("/A", 2).get(1)[5]).contains("java.lang.IllegalStateException: broken"));

        assertEquals("quiet", call(HttpMethod.POST, "/B").getBody());
        // Nothing is recorded under the key "/B", although the same handler answered.
        assertTrue(records("/B", 1).isEmpty());
    }
}
