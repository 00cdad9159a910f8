/*
 * Turns a call's SQL statement into a map under the keys "sql" and "arguments". It returns null
 * rather than an empty map when the call has no statement.
 */
package channel.call;

import java.util.HashMap;
import java.util.Map;

import q8.SqlCommand;

public class SqlArguments {

    public static Map<String, Object> toSqlMap(MethodCall call) {
        SqlCommand statement = call.getSqlStatement();
        Map<String, Object> map = null;

        if (statement != null) {
            map = new HashMap<>();
            map.put("sql", statement.getSql());
            map.put("arguments", statement.getSqlArguments());
        }

        return map;
    }
}
