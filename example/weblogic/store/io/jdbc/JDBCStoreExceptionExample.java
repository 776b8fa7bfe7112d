package weblogic.store.io.jdbc;

import java.sql.SQLException;

/**
 * Prints the decorated messages of a plain and of a wrapped JDBC store failure.
 * Arguments: server store table message cause.
 */
public class JDBCStoreExceptionExample {
    public static void main(String[] asArg) {
        JDBCStoreIO jsi = new JDBCStoreIO(asArg[0], asArg[1], asArg[2]);
        System.out.println(new JDBCStoreException(jsi, asArg[3]).getMessage());
        System.out.println(new JDBCStoreException(jsi, asArg[3], new SQLException(asArg[4])).getMessage());
    }
}
