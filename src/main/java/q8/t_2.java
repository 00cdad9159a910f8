package q8;

import java.util.List;

/**
 * An SQL statement with its arguments.
 */
public final class t_2 {

    private final String sql;
    private final List<Object> arguments;

    public t_2(String sql, List<Object> arguments) {
        this.sql = sql;
        this.arguments = arguments;
    }

    /** The arguments bound to the statement's placeholders. */
    public List<Object> b() {
        return arguments;
    }

    /** The SQL text. */
    public String c() {
        return sql;
    }
}
