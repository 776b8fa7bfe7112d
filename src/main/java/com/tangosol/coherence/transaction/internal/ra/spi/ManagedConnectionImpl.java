package com.tangosol.coherence.transaction.internal.ra.spi;

import com.tangosol.coherence.transaction.internal.ConfigHelper;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.coherence.transaction.internal.ra.ConnectionHandle;
import com.tangosol.coherence.transaction.internal.xa.XAConnection;
import com.tangosol.coherence.transaction.internal.xa.XAResourceImpl;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.DissociatableManagedConnection;
import javax.resource.spi.LazyEnlistableManagedConnection;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * ManagedConnectionImpl is a managed environment wrapper.
 *
 */
public class ManagedConnectionImpl
        implements ManagedConnection,
                   LazyEnlistableManagedConnection,
                   DissociatableManagedConnection
    {
    // ----- constructor  -----------------------------------------------

    /**
     * Constructs an ManagedConnectionImpl
     *
     * @param managedConnectionFactory  the managed connection factory that
     *                                  created the connection
     * @param subject                   the subject representing any authenticated
     *                                  principals that may require access to the
     *                                  underlying managed resource
     * @param connectionRequestInfo     the connection metadata from which to extract
     *                                  the configURI to use
     */
    public ManagedConnectionImpl(ManagedConnectionFactoryImpl managedConnectionFactory,
            Subject subject, ConnectionRequestInfoImpl connectionRequestInfo)
        {
        // A null request uses the shared default instance. The same instance stands in for null in
        // matchManagedConnections, which keeps the two consistent.
        connectionRequestInfo =  connectionRequestInfo == null ? DEFAULT_CONNECTION_INFO : connectionRequestInfo;
        // The service is chosen only by service name, config URI, class loader and XML config.
        // That is why exactly these four fields form the matching key in matchManagedConnections.
        CacheService service = ConfigHelper.ensureTransactionalService(
                        connectionRequestInfo.getServiceName(), connectionRequestInfo.getConfigURI(),
                        connectionRequestInfo.getClassLoader(), connectionRequestInfo.getXmlConfig());
        // m_connection must be assigned before initConnection at the end, because initConnection
        // writes every setting through it.
        m_connection                = new XAConnection(service);
        m_managedConnectionFactory  = managedConnectionFactory;
        m_subject                   = subject;
        m_connectionRequestInfo     = connectionRequestInfo;
        m_isValid                   = true;

        // Apply the request's auto-commit, isolation, eager and timeout settings to the new
        // physical connection.
        initConnection(connectionRequestInfo);
        }

    // ----- ManagedConnection implementation ----------------------------

    /**
     * @see javax.resource.spi.ManagedConnection#getConnection
     */
    @Override
    public Object getConnection(Subject subject, ConnectionRequestInfo connectionRequestInfo)
            throws ResourceException
    {
    // A new handle is returned on every call. The subject and request info are not used here;
    // settings come from construction or from matchManagedConnections.
    return new ConnectionHandle(this);
    }

    /**
     * @see javax.resource.spi.ManagedConnection#destroy
     */
    @Override
    public void destroy()
            throws ResourceException
    {
    // Close the physical connection first. cleanup then detaches or invalidates any handles still
    // associated with it.
    m_connection.close();
    m_isValid = false;
    cleanup();
    }

    /**
     * @see javax.resource.spi.ManagedConnection#cleanup
     */
    @Override
    public void cleanup()
            throws ResourceException
        {
        // invalidate/dissociate all associated connection handles
        if (m_managedConnectionFactory.getLazyAssociatableConnectionManager() != null)
            {
            // With a lazy-associatable manager, handles are dissociated so they can be
            // re-associated with another managed connection later. Otherwise they are invalidated.
            dissociateConnections();
            }
        else
            {
            invalidateConnectionHandles();
            }

        // reset the connection status in-case it's re-used dodgy apps don't necessarily call
        // methods without first setting connection status
        XAConnection connection = m_connection;
        // Reset to the defaults so a pooled connection handed out again does not inherit the
        // previous user's settings. matchManagedConnections reapplies the next request's values,
        // including turning the -1 timeout back into a real one.
        connection.setAutoCommit    (DEFAULT_CONNECTION_INFO.isAutoCommit());
        connection.setIsolationLevel(DEFAULT_CONNECTION_INFO.getIsolation());
        connection.setEager         (DEFAULT_CONNECTION_INFO.isEager());

        // -1 indicates no transaction timeout
        connection.setTransactionTimeout(-1);
        }

    /**
     * @see javax.resource.spi.DissociatableManagedConnection#associateConnection
     */
    @Override
    public void associateConnection(Object connection)
            throws ResourceException
        {
        ((ConnectionHandle) connection).associateManagedConnection(this);
        }

    /**
     * @see javax.resource.spi.ManagedConnection#addConnectionEventListener
     */
    @Override
    public void addConnectionEventListener(ConnectionEventListener connectionEventListener)
        {
        // The listeners are held in a HashSet, so adding the same listener twice registers it only
        // once, and notification order is not defined.
        synchronized (this)
            {
            m_connectionEventListeners.add(connectionEventListener);
            }
        }

    /**
     * @see javax.resource.spi.ManagedConnection#removeConnectionEventListener
     */
   @Override
    public void removeConnectionEventListener(ConnectionEventListener connectionEventListener)
        {
        synchronized (this)
            {
            m_connectionEventListeners.remove(connectionEventListener);
            }
        }

    /**
     * @see javax.resource.spi.ManagedConnection#getXAResource
     */
    @Override
    public XAResource getXAResource()
            throws ResourceException
        {
        // isEnlisted reads the active state of this same resource, so enlistment by the container
        // is visible there.
        return m_connection.getXAResource();
        }

    /**
     * @see javax.resource.spi.ManagedConnection#getLocalTransaction
     */
    @Override
    public LocalTransaction getLocalTransaction()
            throws ResourceException
    {
    // A new wrapper is returned on each call, but all of them share m_connection. None of them
    // sets m_fLocalTransaction or raises events.
    return new LocalTransactionImpl(m_connection);
    }

    /**
     * @see javax.resource.spi.ManagedConnection#getMetaData
     */
    @Override
    public ManagedConnectionMetaData getMetaData()
            throws ResourceException
        {
        return new ManagedConnectionMetaDataImpl();
        }

    /**
     * @see javax.resource.spi.ManagedConnection#setLogWriter
     */
    @Override
    public void setLogWriter(PrintWriter printWriter)
            throws ResourceException
        {
        m_logWriter = printWriter;
        }

    /**
     * @see javax.resource.spi.ManagedConnection#getLogWriter
     */
    @Override
    public PrintWriter getLogWriter()
            throws ResourceException
        {
        // This connection's own writer takes precedence. Otherwise the factory's writer is used,
        // and null is returned if neither is set.
        if (m_logWriter != null)
            {
            return m_logWriter;
            }
        else if (m_managedConnectionFactory != null)
            {
            return m_managedConnectionFactory.getLogWriter();
            }
        return null;
        }

    /**
     * @see javax.resource.spi.DissociatableManagedConnection#dissociateConnections
     */
    @Override
    public synchronized void dissociateConnections()
            throws ResourceException
        {
        // Handles are weak keys, so handles the application dropped and that were collected are
        // not visited. Clearing afterwards leaves nothing for a later cleanup to touch.
        Iterator iterator = m_handles.keySet().iterator();
        while (iterator.hasNext())
            {
            ConnectionHandle connectionHandle = (ConnectionHandle) iterator.next();
            connectionHandle.dissociate();
            }
        m_handles.clear();
        }

    // ----- property accessors -----------------------------------------

    /**
     * Returns the connection metadata used in connection creation
     *
     * @return connection metadata used in connection creation
     */
    public ConnectionRequestInfoImpl getConnectionRequestInfo()
        {
        return m_connectionRequestInfo;
        }

    /**
     * Gets the optional subject
     *
     * @return the optional subject
     */
    public Subject getSubject()
        {
        return m_subject;
        }

    /**
     * Returns the physical connection proxied
     *
     * @return the physical connection proxied
     */
    public ServiceConnection getConnection()
        {
        return m_connection;
        }

    /**
     * Add a connection handle to the list in which it is managed
     *
     * @param handle  the connection used by the application
     */
    public synchronized void associateConnectionProxy(ConnectionHandle handle)
        {
        // A null handle is ignored. The map value is unused: the WeakHashMap acts as a weak set,
        // so an unclosed handle the application discards can still be collected.
        if (handle == null)
            {
            return;
            }
        m_handles.put(handle, null);
        }

    /**
     * Dissociate a connection handle from the respective ManagedConnection
     *
     * @param handle  the connection used by the application
     */
    public synchronized void dissociateConnectionProxy(ConnectionHandle handle)
        {
        // The handle is dissociated even if it was never registered. Removing an absent key has no
        // effect.
        handle.dissociate();
        m_handles.remove(handle);
        }

    // ----- transaction helper methods ---------------------------------

    /**
     * Commits a ManagedConnection's LocalTransaction
     */
    public void commit()
        {
        if (m_fLocalTransaction)
            {
            // The flag is cleared before committing. If the commit throws, the flag stays cleared,
            // a later close will not retry, and no committed event is sent.
            m_fLocalTransaction = false;
            getConnection().commit();
            localTransactionCommitted();
            }
        }

    /**
     * Rolls back a ManagedConnection's LocalTransaction
     */
    public void rollback()
        {
        if (m_fLocalTransaction)
            {
            // Cleared first for the same reason as in commit. The rolled-back event is raised only
            // if the rollback returns normally.
            m_fLocalTransaction = false;
            getConnection().rollback();
            localTransactionRolledback();
            }
        }

    /**
     * Invoked by the ConnectionHandle when a client is done with the
     * connection.
     *
     * @param handle  the ConnectionHandle that has been closed
     */
    public void close(ConnectionHandle handle)
        {
        // normally rolling back a connection is considered dodgy (since the unit of
        // work should be ended application side - either by a commit or rollback)
        // however, in the interest of being paranoid (since the connection is being
        // closed) it's safer to err on the side of caution.
        if (m_fLocalTransaction)
            {
            // Only a local transaction is rolled back here. Work in a global transaction is left
            // to the transaction manager.
            rollback();
            }

        // If the rollback above throws, this is not reached and listeners never hear of the close.
        connectionClosed(handle);
        }

    /**
     * Notifies ConnectionEventListeners that the Connection instance
     * has been closed
     *
     * @param handle  the ConnectionHandle that has been closed
     */
    public synchronized void connectionClosed(ConnectionHandle handle)
        {
        ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
        // The handle is set because a managed connection can have several handles, and the
        // container must know which one closed.
        connectionEvent.setConnectionHandle(handle);
        // Listeners run on the caller's thread while this object's monitor is held. The set is
        // iterated directly, so a listener that adds or removes listeners during the callback
        // causes ConcurrentModificationException.
        Iterator i = m_connectionEventListeners.iterator();
        while (i.hasNext())
            {
            ConnectionEventListener connectionEventListener = (ConnectionEventListener) i.next();
            connectionEventListener.connectionClosed(connectionEvent);
            }
        }

    /**
     * Notifies ConnectionEventListeners that an error
     * has occurred (usually before CONNECTION_CLOSED)
     *
     * @param ex the logic failure resulting in the error
     */
    public synchronized void connectionErrorOccurred(Exception ex)
        {
        // Error events carry the exception but no connection handle.
        ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.CONNECTION_ERROR_OCCURRED, ex);
        Iterator i = m_connectionEventListeners.iterator();
        while (i.hasNext())
            {
            ConnectionEventListener connectionEventListener = (ConnectionEventListener) i.next();
            connectionEventListener.connectionErrorOccurred(connectionEvent);
            }
        }

    /**
     * Callback from ManagedConnection to notify listeners that
     * ConnectionManager that a LocalTransaction has started
     */
    public synchronized void localTransactionStarted()
        {
        ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.LOCAL_TRANSACTION_STARTED);
        Iterator i = m_connectionEventListeners.iterator();
        while (i.hasNext())
            {
            ConnectionEventListener connectionEventListener = (ConnectionEventListener) i.next();
            connectionEventListener.localTransactionStarted(connectionEvent);
            }
        }

    /**
     * Callback from ManagedConnection to notify listeners that
     * ConnectionManager that a LocalTransaction has been committed
     */
    public synchronized void localTransactionCommitted()
        {
        ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.LOCAL_TRANSACTION_COMMITTED);
        Iterator i = m_connectionEventListeners.iterator();
        while (i.hasNext())
            {
            ConnectionEventListener connectionEventListener = (ConnectionEventListener) i.next();
            connectionEventListener.localTransactionCommitted(connectionEvent);
            }
        }

    /**
     * Callback from ManagedConnection to notify listeners that
     * ConnectionManager that a LocalTransaction has been rolled back
     */
    public synchronized void localTransactionRolledback()
        {
        ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK);
        Iterator i = m_connectionEventListeners.iterator();
        while (i.hasNext())
            {
            ConnectionEventListener connectionEventListener = (ConnectionEventListener) i.next();
            connectionEventListener.localTransactionRolledback(connectionEvent);
            }
        }

    // ----- helper methods ---------------------------------------------

    /**
     * Returns the ManagedConnectionFactoryImpl that created this
     * ManagedConnectionImpl.
     *
     * @return ManagedConnectionFactoryImpl that created this ManagedConnectionImpl
     */
    public ManagedConnectionFactoryImpl getManagedConnectionFactory()
        {
        return m_managedConnectionFactory;
        }

    /**
     * Performs any necessary set up for LocalTransactions and declarative transaction
     *
     * @throws ResourceException  if the connection could not be enlisted
     */
    public void setupTransaction()
            throws ResourceException
        {
        // Enlist lazily on first use, only when not already active in a transaction. Without a
        // lazy-enlistable manager this has no effect.
        if (!isEnlisted())
            {
            m_managedConnectionFactory.enlist(this);
            }

        // local transaction is only valid if !autocommit IFF it's
        // not a participant in a transaction started via the JTS
        if (!m_connection.isAutoCommit() && !isEnlisted())
            {
            // A local transaction starts only when auto-commit is off and the resource is still
            // not active in a global transaction after the enlist attempt.
            m_fLocalTransaction = true;
            localTransactionStarted();
            }
        }

    /**
     * Returns true iff the underlying XAResource is enlisted and active in any
     * transaction.
     *
     * @return true iff the underlying XAResource is enlisted and active in any
     *              transaction
     */
    public boolean isEnlisted()
        {
        // The connection's XAResource must be an XAResourceImpl, or the cast throws.
        return ((XAResourceImpl) m_connection.getXAResource()).isActive();
        }

    /**
     * Retrieves the validity of the ManagedConnection
     *
     * @return validity of the ManagedConnection
     */
    public boolean isValid()
        {
        return m_isValid;
        }

    // ----- configuration helper methods --------------------------------

    /**
     * Sets the transaction timeout for the connection
     *
     * @param nSeconds the number of seconds before the connection times out
     */
    public void setTransactionTimeout(int nSeconds)
        {
        getConnection().setTransactionTimeout(nSeconds);
        }

    /**
     * Gets the transaction timeout for the connection
     *
     * @return the number of seconds before the connection times out
     */
    public int getTransactionTimeout()
        {
        return getConnection().getTransactionTimeout();
        }

    /**
     * Writes a message to the application server's log.
     *
     * @param message message to write to the application server's log
     */
    public void log(String message)
        {
        if (m_logWriter != null)
            {
            // print adds no line separator, so callers must include their own.
            m_logWriter.print(message);
            }
        else
            {
            CacheFactory.log(message, 2);
            }
        }

    // ----- Data helpers       -------------------------------------------

    /**
     * Invalidates all the connections currently associated with this
     * ManagedConnection.
     */
    private void invalidateConnectionHandles()
            throws ResourceException
        {
        // Weak keys mean only handles still reachable are invalidated. Clearing the map afterwards
        // makes a second call a no-op.
        Iterator iterator = m_handles.keySet().iterator();
        while (iterator.hasNext())
            {
            ConnectionHandle handle = (ConnectionHandle) iterator.next();
            handle.invalidate();
            }

        m_handles.clear();
        }

    /**
     * Initialize the connection based on the specified parameters
     *
     * @param connectionRequestInfo connection metadata to use
     */
    protected void initConnection(ConnectionRequestInfoImpl connectionRequestInfo)
        {
        // Any nonzero timeout, including a negative one, is passed through unchanged. For example,
        // 60 stays 60.
        int nSeconds = connectionRequestInfo.getTimeout();

        // set the default connection properties
        XAConnection connection = m_connection;
        connection.setAutoCommit    (connectionRequestInfo.isAutoCommit());
        connection.setIsolationLevel(connectionRequestInfo.getIsolation());
        connection.setEager         (connectionRequestInfo.isEager());

        // a timeout of 0 falls back to 300 seconds
        connection.setTransactionTimeout(nSeconds == 0 ? 300 : nSeconds);
        }

    // ----- Data fields    ----------------------------------------------

    /**
     * The default set of connection metadata.
     */
    protected static final ConnectionRequestInfoImpl DEFAULT_CONNECTION_INFO =
            new ConnectionRequestInfoImpl();

    /**
     * The parent ManagedConnectionFactory that created this ManagedConnection
     */
    private ManagedConnectionFactoryImpl m_managedConnectionFactory;

    /**
     * Store the PrintWriter by which the ManagedConnection logs to the
     * application server's log.
     */
    private PrintWriter m_logWriter;

    /**
     * Store the ConnectionMetaData data fields of the connection
     */
    private final ConnectionRequestInfoImpl m_connectionRequestInfo;

    /**
     * The optional subject
     */
    private Subject m_subject;

    /**
     * The validity of the connection.
     */
    private boolean m_isValid;

    /**
     * Whether the ManagedConnection is currently involved in a local
     * transaction
     */
    private boolean m_fLocalTransaction;

    /**
     * The collection of listeners registered with the ManagedConnection
     */
    private final HashSet m_connectionEventListeners = new HashSet();

    /**
     * The internal connection between the ManagedConnection, XAResource
     * and ServiceConnection.
     */
    private final XAConnection m_connection;

    /**
     * The ConnectionHandles currently associated with this
     * ManagedConnection, held weakly as keys.
     */
    private Map m_handles = new WeakHashMap();
    }
