/*
 * Checks how JDBCStoreException builds its message from the JDBCStoreIO it is given, whose server,
 * store and table names every test shares. A plain exception gets those three names added to its
 * text. With a cause, the cause's text is also added and the cause object is kept. If a
 * JDBCStoreException already sits anywhere in the cause chain, only the bare outer text is used.
 * The Loggable constructors must give the same message as the String ones.
 */
package weblogic.store.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import weblogic.logging.Loggable;

class JDBCStoreExceptionTest {
    /**
     * JUnit 5 makes a new test instance for each test method by default, so each test gets a fresh
     * JDBCStoreIO with these three names.
     */
    private final JDBCStoreIO jsi = new JDBCStoreIO("srv1", "store1", "TAB1");

    @Test
    void plainMessageIsDecoratedWithServerStoreAndTable() {
        String sMsg = new JDBCStoreException(jsi, "write failed").getMessage();
        assertTrue(sMsg.contains("write failed") && sMsg.contains("srv1") && sMsg.contains("store1")
            && sMsg.contains("TAB1"), sMsg);
    }

    @Test
    void causeTextIsPartOfTheMessage() {
        SQLException cause = new SQLException("disk full");
        JDBCStoreException e = new JDBCStoreException(jsi, "write failed", cause);
        assertTrue(e.getMessage().contains("write failed") && e.getMessage().contains("srv1")
            && e.getMessage().contains("disk full"), e.getMessage());
        assertSame(cause, e.getCause());
    }

    @Test
    void storeExceptionInCauseChainIsNotDecoratedAgain() {
        JDBCStoreException inner = new JDBCStoreException(jsi, "inner");
        assertEquals("outer", new JDBCStoreException(jsi, "outer", inner).getMessage());
        // Here the inner store exception is two levels down, inside a RuntimeException, so the
        // check must search the whole cause chain and not just the direct cause.
        assertEquals("outer", new JDBCStoreException(jsi, "outer", new RuntimeException(inner)).getMessage());
    }

    @Test
    void loggableFormsGiveTheSameMessages() {
        // The Loggable carries the same text as the String form, so both constructors must produce
        // identical messages, with and without a cause.
        Loggable loggable = new Loggable("write failed");
        SQLException cause = new SQLException("disk full");
        assertEquals(new JDBCStoreException(jsi, "write failed").getMessage(),
            new JDBCStoreException(jsi, loggable).getMessage());
        assertEquals(new JDBCStoreException(jsi, "write failed", cause).getMessage(),
            new JDBCStoreException(jsi, loggable, cause).getMessage());
    }
}
