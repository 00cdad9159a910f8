package channel.call;

import q8.SqlCommand;

/**
 * Extends MethodResult, so a call object can also be given success or error directly.
 */
public interface MethodCall extends MethodResult{
    /**
     * Returns the method to call.
     *
     * @return A String specifying a method.
     */
    String getMethod();

    <T> T getArgument(String str);

    boolean hasArgument(String str);

    boolean isNotified();

    Boolean getOptionalFlag();

    Integer getPriority();
    boolean isEnabled();

    SqlCommand getSqlStatement();
}
