package io.flutter.plugin.common;

import java.util.Map;

/**
 * Stand-in for Flutter's method call (a method name and its arguments), which no registry here
 * serves. Only the members this library calls.
 */
public final class MethodCall {

    /** The method name. */
    public final String method;
    private final Map<String, Object> arguments;

    /**
     * Only a Map here; Flutter also takes JSONObject.
     */
    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under the key, or null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }

    /** Whether the call carries the argument. */
    public boolean hasArgument(String key) {
        return arguments != null && arguments.containsKey(key);
    }
}
