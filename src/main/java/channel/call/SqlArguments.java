package channel.call;

import java.util.HashMap;
import java.util.Map;

import q8.t_2;

public class SqlArguments {

    public static Map<String, Object> toSqlMap(MethodCall call) {
        t_2 statement = call.getSqlStatement();
        Map<String, Object> map = null;

        if (statement != null) {
            map = new HashMap<>();
            map.put("sql", statement.c());
            map.put("arguments", statement.b());
        }

        // Null, not an empty map, when the call carries no SQL statement.
        return map;
    }
}
