/*
 * Represents a call whose method name and arguments all come from one map, and which stores its
 * outcome in a holder instead of replying at once. Once success or error has been called on
 * getResult(), the build methods turn the stored values into a {"result": value} map or an
 * {"error": {code, message, data}} map. The add methods append these maps to a caller's list only
 * when isNotified is false. sendError forwards the stored error to a Flutter MethodChannel.Result
 * instead.
 */
package channel.call;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

public class MapMethodCall extends MethodCallBase {

    /**
     * The method name is read from this same map under the key "method", so hasArgument("method")
     * is true whenever a method name is present.
     */
    final Map<String, Object> arguments;
    final MethodResultHolder result = new MethodResultHolder();
    final boolean isNotified;

    public MapMethodCall(Map<String, Object> arguments, boolean isNotified) {
        this.arguments = arguments;
        this.isNotified = isNotified;
    }

    /**
     * The cast is unchecked, so a value of the wrong type only fails with ClassCastException where
     * the caller assigns it; a missing key yields null.
     */
    @Override
    public <T> T getArgument(String str) {
        return (T) arguments.get(str);
    }

    @Override
    public boolean isNotified() {
        return isNotified;
    }

    @Override
    public boolean hasArgument(String str) {
        return arguments.containsKey(str);
    }

    @Override
    public String getMethod() {
        return (String) arguments.get("method");
    }

    @Override
    public MethodResult getResult() {
        return result;
    }

    /**
     * Built from whatever the holder last stored; if error was never called, code, message and
     * data are all null. For example, error("E1", "bad", null) gives {"error": {"code": "E1",
     * "message": "bad", "data": null}}.
     */
    public Map<String, Object> buildErrorResponse() {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> errorMap = new HashMap<>();

        errorMap.put("code", result.errorCode);
        errorMap.put("message", result.errorMessage);
        errorMap.put("data", result.errorDetails);
        map.put("error", errorMap);
        
        return map;
    }

    public Map<String, Object> buildSuccessResponse() {
        Map<String, Object> map = new HashMap<>();

        map.put("result", result.successValue);
        
        return map;
    }

    public void sendError(MethodChannel.Result callback) {
        callback.error(result.errorCode, result.errorMessage, result.errorDetails);
    }

    /**
     * A notified call adds nothing, so the list can end up shorter than the number of calls that
     * were processed.
     */
    public void addErrorTo(List<Map<String, Object>> list) {
        if (!isNotified()) {
            list.add(buildErrorResponse());
        }
    }

    public void addSuccessTo(List<Map<String, Object>> list) {
        if (!isNotified()) {
            list.add(buildSuccessResponse());
        }
    }

    /**
     * Each success or error call overwrites the earlier values of its kind. The success value and
     * the error values are stored separately, so calling both leaves both set.
     */
    public class MethodResultHolder implements MethodResult {

        Object successValue;
        String errorCode;
        String errorMessage;
        Object errorDetails;

        @Override
        public void error(String code, String message, Object details) {
            this.errorCode = code;
            this.errorMessage = message;
            this.errorDetails = details;
        }

        @Override
        public void success(Object result) {
            this.successValue = result;
        }
    }
}
