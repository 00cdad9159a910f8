package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's method channel, which no registry here serves: only its result
 * callback, the one member this library calls.
 */
public final class MethodChannel {

    private MethodChannel() {
    }

    /** Receives the outcome of one method call. */
    public interface Result {
        void success(Object result);

        /**
         * Flutter's Result also has notImplemented().
         */
        void error(String code, String message, Object details);
    }
}
