/*
 * Stand-in for the application server's persistent store exception.
 */
package weblogic.store;

public class PersistentStoreException extends Exception {
    static final long serialVersionUID = 1L;

    public PersistentStoreException(String sMessage) {
        super(sMessage);
    }

    public PersistentStoreException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }
}
