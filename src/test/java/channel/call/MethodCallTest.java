/*
 * Tests WrappedMethodCall, MapMethodCall and SqlArguments.toSqlMap. A shared callback records each
 * outcome it receives as a string in outcomes. JUnit creates a new instance for each test method,
 * so each test starts with an empty list.
 */
package channel.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MethodCallTest {

    private final List<Object> outcomes = new ArrayList<>();
    /**
     * Records a success as "success:" plus the result, and an error as
     * "error:code/message/details".
     */
    private final MethodChannel.Result callback = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
            outcomes.add("success:" + result);
        }

        @Override
        public void error(String code, String message, Object details) {
            outcomes.add("error:" + code + "/" + message + "/" + details);
        }
    };

    @Test
    public void wrappedCallForwardsBothOutcomesToTheCallback() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("id", 7);
        // The wrapped call reads its method and arguments from the MethodCall and forwards success
        // and error to the callback in order.
        WrappedMethodCall call = new WrappedMethodCall(new MethodCall("query", arguments), callback);

        assertEquals("query", call.getMethod());
        assertEquals(Integer.valueOf(7), call.getArgument("id"));
        call.success("rows");
        call.error("E1", "failed", 3);

        assertEquals(Arrays.asList("success:rows", "error:E1/failed/3"), outcomes);
    }

    @Test
    public void batchCallBuildsResponsesAndANotifiedOneAddsNothing() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("method", "insert");
        // ok and failed share arguments and pass false. notified passes true and adds nothing to
        // responses.
        MapMethodCall ok = new MapMethodCall(arguments, false);
        MapMethodCall failed = new MapMethodCall(arguments, false);
        MapMethodCall notified = new MapMethodCall(arguments, true);
        List<Map<String, Object>> responses = new ArrayList<>();

        ok.success(5);
        // addSuccessTo appends a map whose "result" holds 5. addErrorTo appends one whose "error"
        // map holds code, message and data.
        ok.addSuccessTo(responses);
        failed.error("sqlite_error", "no table", "t");
        failed.addErrorTo(responses);
        // sendError is the only call here that reaches the callback, which is why outcomes holds a
        // single error.
        failed.sendError(callback);
        notified.success(1);
        notified.addSuccessTo(responses);
        notified.addErrorTo(responses);

        assertEquals("insert", ok.getMethod());
        assertEquals(2, responses.size());
        assertEquals(5, responses.get(0).get("result"));
        Map<?, ?> error = (Map<?, ?>) responses.get(1).get("error");
        assertEquals("sqlite_error", error.get("code"));
        assertEquals("no table", error.get("message"));
        assertEquals("t", error.get("data"));
        assertEquals(Arrays.asList("error:sqlite_error/no table/t"), outcomes);
    }

    @Test
    public void sqlMapOfACallWithAndWithoutStatement() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("sql", "SELECT * FROM t WHERE id = ?");
        arguments.put("arguments", Arrays.<Object>asList(1));

        // toSqlMap copies the "sql" string and the "arguments" list from the call.
        Map<String, Object> map = SqlArguments.toSqlMap(new MapMethodCall(arguments, false));

        assertEquals("SELECT * FROM t WHERE id = ?", map.get("sql"));
        assertEquals(Arrays.asList(1), map.get("arguments"));
        // Without an "sql" argument, toSqlMap gives null for either call type.
        assertTrue(SqlArguments.toSqlMap(new WrappedMethodCall(new MethodCall("execute", new HashMap<>()), callback)) == null);
        assertNull(SqlArguments.toSqlMap(new MapMethodCall(new HashMap<>(), false)));
    }
}
