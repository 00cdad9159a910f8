package q8;

import java.util.List;

/**
 * An SQL statement with its arguments.
 */
public final class SqlCommand {

    private final String sql;
    private final List<Object> arguments;

    /**
     * The given list itself is kept, not a copy, so later changes to it show through
     * getSqlArguments.
     */
    public SqlCommand(String sql, List<Object> arguments) {
        this.sql = sql;
        this.arguments = arguments;
    }

    /** The arguments bound to the statement's placeholders. */
    public List<Object> getSqlArguments() {
        return arguments;
    }

    /** The SQL text. */
    public String getSql() {
        return sql;
    }
}
