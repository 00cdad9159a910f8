/*
 * Implements the shared MethodCall accessors on top of getArgument, and hands success and error on
 * to the MethodResult that each subclass supplies.
 */
package channel.call;

import java.util.List;

import q8.SqlCommand;

/**
 * What both kinds of call share: the optional arguments are read by name, and success or error
 * goes to the call's result.
 */
public abstract class MethodCallBase implements MethodCall {

    public abstract MethodResult getResult();

    @Override
    public boolean isNotified() {
        // A missing or non-Boolean argument counts as false.
        return Boolean.TRUE.equals(getArgument("notified"));
    }

    @Override
    public Boolean getOptionalFlag() {
        // Unlike isNotified, an absent argument comes back as null.
        return getArgument("optionalFlag");
    }

    @Override
    public Integer getPriority() {
        return getArgument("priority");
    }

    @Override
    public boolean isEnabled() {
        return Boolean.TRUE.equals(getArgument("enabled"));
    }

    @Override
    public SqlCommand getSqlStatement() {
        String sql = getArgument("sql");
        // Without sql there is no command; the arguments may still be null and are passed on as
        // they are.
        if (sql == null) {
            return null;
        }
        List<Object> arguments = getArgument("arguments");
        return new SqlCommand(sql, arguments);
    }

    @Override
    public void success(Object result) {
        getResult().success(result);
    }

    @Override
    public void error(String code, String message, Object details) {
        getResult().error(code, message, details);
    }
}
