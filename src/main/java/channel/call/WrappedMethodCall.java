package channel.call;

import wc.j_2;
import wc.k_2;

/**
 * Unlike MapMethodCall, nothing is stored: each success or error goes straight to the callback
 * given at construction.
 */
public class WrappedMethodCall extends MethodCallBase {

    final j_2 call;
    public final WrappedResult result;

    public WrappedMethodCall(j_2 call, k_2.d_2 callback) {
        this.call = call;
        this.result = new WrappedResult(callback);
    }

    @Override
    public <T> T getArgument(String str) {
        return call.a(str);
    }

    @Override
    public boolean hasArgument(String str) {
        return call.c(str);
    }

    @Override
    public String getMethod() {
        return call.a;
    }

    @Override
    public MethodResult getResult() {
        return result;
    }

    class WrappedResult implements MethodResult {

        final k_2.d_2 callback;

        WrappedResult(k_2.d_2 callback) {
            this.callback = callback;
        }

        /**
         * Forwards at once, so calling twice reaches the callback twice.
         */
        @Override
        public void error(String code, String message, Object details) {
            callback.error(code, message, details);
        }

        @Override
        public void success(Object result) {
            callback.success(result);
        }
    }
}
