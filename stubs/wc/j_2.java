package wc;

import java.util.Map;

/**
 * Stand-in for the host framework's method call (a method name and its arguments), which no
 * registry here serves. Only the members this library calls.
 */
public final class j_2 {

    /** The method name. */
    public final String a;
    private final Map<String, Object> arguments;

    public j_2(String method, Map<String, Object> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** The argument under the key, or null. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }

    /** Whether the call carries the argument. */
    public boolean c(String key) {
        return arguments != null && arguments.containsKey(key);
    }
}
