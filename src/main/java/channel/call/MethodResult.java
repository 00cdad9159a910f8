package channel.call;

/**
 * The outcome of a method call: a result or an error.
 */
public interface MethodResult {
    /**
     * Each call hands its outcome here through MethodCallBase's success or error.
     */
    void success(Object result);

    void error(String code, String message, Object details);
}
