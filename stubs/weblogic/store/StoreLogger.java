/*
 * Stand-in for the application server's store message catalog: forms the text from every argument it gets.
 */
package weblogic.store;

import weblogic.logging.Loggable;

public class StoreLogger {
    /**
     * Message for a JDBC store failure.
     */
    public static Loggable logJDBCStoreExceptionLoggable(String sMsg, String sServer, String sStore, String sTable) {
        return new Loggable(String.format("JDBC store failure on server %s, store %s, table %s: %s",
            sServer, sStore, sTable, sMsg));
    }

    /**
     * Message for a JDBC store failure with a cause.
     */
    public static Loggable logWrappedJDBCStoreExceptionLoggable(String sMsg, String sServer, String sStore,
            String sTable, String sCause) {
        return new Loggable(logJDBCStoreExceptionLoggable(sMsg, sServer, sStore, sTable).getMessage()
            + "; caused by " + sCause);
    }
}
