/*
 * Stand-in for the application server's logging message holder: a formatted message text.
 */
package weblogic.logging;

public class Loggable {
    /**
     * The formatted message.
     */
    private final String m_sMessage;

    public Loggable(String sMessage) {
        m_sMessage = sMessage;
    }

    /**
     * Get the formatted message.
     *
     * @return the message text
     */
    public String getMessage() {
        return m_sMessage;
    }
}
