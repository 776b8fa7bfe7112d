/*
 * Builds JDBC store exceptions whose messages include the server name, store name and table
 * reference read from the given JDBCStoreIO. Every constructor passes its text through decorate
 * before the superclass gets it.
 */
package weblogic.store.io.jdbc;

import weblogic.logging.Loggable;
import weblogic.store.PersistentStoreException;
import weblogic.store.StoreLogger;

public class JDBCStoreException extends PersistentStoreException {
	static final long serialVersionUID = 3085999836640006726L;

    private static String decorate(JDBCStoreIO jsi, String msg, Throwable cause) {
        Throwable t = cause;
        // Checks the whole cause chain, not only the direct cause, and leaves msg unchanged if any
        // link is already a JDBCStoreException.
        while (t != null) {
            if (t instanceof JDBCStoreException) { // avoid double decoration
                return msg;
            }
            t = t.getCause();
        }

        // Only this branch reads jsi, so jsi must be non-null unless the chain already holds a
        // store exception.
        if (cause == null) {
            return StoreLogger.logJDBCStoreExceptionLoggable(msg, jsi.getServerName(), jsi.getStoreName(), jsi.getTableRef()).getMessage();
        } else {
            return StoreLogger.logWrappedJDBCStoreExceptionLoggable(msg, jsi.getServerName(), jsi.getStoreName(),
                jsi.getTableRef(), ""+cause).getMessage();
        }
    }

    JDBCStoreException(JDBCStoreIO jsi, String msg) {
        super(decorate(jsi, msg, null));
    }

    JDBCStoreException(JDBCStoreIO jsi, String msg, Throwable cause) {
        super(decorate(jsi, msg, cause), cause);
    }

    /**
     * Only the Loggable's message text is used.
     */
    JDBCStoreException(JDBCStoreIO jsi, Loggable msgloggable) {
        super(decorate(jsi, msgloggable.getMessage(), null));
    }

    JDBCStoreException(JDBCStoreIO jsi, Loggable msgloggable, Throwable cause) {
        super(decorate(jsi, msgloggable.getMessage(), cause), cause);
    }
}
