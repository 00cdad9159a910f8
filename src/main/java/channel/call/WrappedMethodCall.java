/*
 * Adapts a Flutter MethodCall and its reply callback to this package's call type. Arguments and
 * the method name are read straight from the Flutter call, while success and error go straight to
 * the callback.
 */
package channel.call;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class WrappedMethodCall extends MethodCallBase {

    final MethodCall call;
    public final WrappedResult result;

    public WrappedMethodCall(MethodCall call, MethodChannel.Result callback) {
        this.call = call;
        this.result = new WrappedResult(callback);
    }

    @Override
    public <T> T getArgument(String str) {
        return call.argument(str);
    }

    @Override
    public boolean hasArgument(String str) {
        return call.hasArgument(str);
    }

    @Override
    public String getMethod() {
        return call.method;
    }

    @Override
    public MethodResult getResult() {
        return result;
    }

    /**
     * Keeps no outcome of its own: each success or error reaches the Flutter callback at the
     * moment it is made.
     */
    class WrappedResult implements MethodResult {

        final MethodChannel.Result callback;

        WrappedResult(MethodChannel.Result callback) {
            this.callback = callback;
        }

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
