/*
 * Stand-in for the application server's JDBC store I/O layer: only the names an exception reports.
 */
package weblogic.store.io.jdbc;

public class JDBCStoreIO {
    /**
     * The server name.
     */
    private final String f_sServerName;

    /**
     * The store name.
     */
    private final String f_sStoreName;

    /**
     * The table reference.
     */
    private final String f_sTableRef;

    public JDBCStoreIO(String sServerName, String sStoreName, String sTableRef) {
        f_sServerName = sServerName;
        f_sStoreName  = sStoreName;
        f_sTableRef   = sTableRef;
    }

    public String getServerName() {
        return f_sServerName;
    }

    public String getStoreName() {
        return f_sStoreName;
    }

    public String getTableRef() {
        return f_sTableRef;
    }
}
