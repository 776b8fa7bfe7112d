package com.tangosol.coherence.transaction.internal.ra.spi;

import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.coherence.transaction.internal.ra.cci.ConnectionFactoryImpl;
import com.tangosol.util.Base;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LazyAssociatableConnectionManager;
import javax.resource.spi.LazyEnlistableConnectionManager;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ValidatingManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * ManagedConnectionFactoryImpl is a factory for managed connections and
 * connection factories.  To acquire a reference to a local connection (and
 * thereby initiate a unit of work within a (possibly) managed environment),
 * you need to call {@link #createConnectionFactory} and obtain a connection
 * handle for your use from the returned factory.
 *
 */
public class ManagedConnectionFactoryImpl
        implements ManagedConnectionFactory, ValidatingManagedConnectionFactory
    {
    /**
     * Creates a Connection Factory instance.  If no ConnectionManager is
     * specified for a non-managed environment (such as a standalone client
     * application) then the resource adapter will use a default
     * ConnectionManager implementation as implemented by {@link
     * ConnectionManagerImpl}.
     *
     * @return Coherence cache connection factory instance
     *
     * @see javax.resource.spi.ManagedConnectionFactory#createConnectionFactory
     */
    @Override
    public Object createConnectionFactory()
            throws ResourceException
        {
        // This form never calls setConnectionManager. With no lazy-enlistable manager recorded,
        // enlist() does nothing, and cleanup invalidates handles rather than dissociating them.
        return new ConnectionFactoryImpl(this, new ConnectionManagerImpl());
        }

    /**
     * Creates a new managed connection for the (possibly null) subject and
     * connection request information specified. The connection is
     * initialized from the request information, or from the defaults if
     * none is given.
     *
     * @param subject                  optional security information
     * @param connectionRequestInfo    optional connection metadata
     *
     * @see javax.resource.spi.ManagedConnectionFactory#createManagedConnection
     */
    @Override
    public ManagedConnection createManagedConnection(Subject subject,
            ConnectionRequestInfo connectionRequestInfo)
                throws ResourceException
    {
    // Any request info passed in must be a ConnectionRequestInfoImpl, or the cast throws
    // ClassCastException. A null request is allowed; the ManagedConnectionImpl constructor
    // replaces it with the shared defaults.
    return new ManagedConnectionImpl(this, subject, (ConnectionRequestInfoImpl) connectionRequestInfo);
    }

    /**
     * Returns a matching managed connection that matches the current managed
     * connection's factory and the given connection metadata and subject (if
     * provided). Matching criteria is as follows:
     *
     * <ul>
     *  <li>Only ManagedConnectionImpl's are expected in the set.
     *  <li>Two connections are considered a match IFF their
     *      service name, config URI, XML config and class loader are equal.
     *  <li>Two connections are considered a match IFF the getSubject() of
     *      both are equivalent.
     *  <li>Two connections are considered a match IFF their
     *      ManagedConnectionFactories are equivalent.
     * </ul>
     *
     * @param managedConnections    set of existing managed connections to match
     * @param subject               optional security information
     * @param connectionRequestInfo optional connection metadata
     *
     * @return matched existing managed connection, otherwise null if no matches
     *
     * @see javax.resource.spi.ManagedConnectionFactory#matchManagedConnections
     */
    @Override
    public ManagedConnection matchManagedConnections(Set managedConnections,
            Subject subject, ConnectionRequestInfo connectionRequestInfo)
                throws ResourceException
    {
    // The first match in the set's iteration order is returned. Every element must be a
    // ManagedConnectionImpl or the cast throws. An empty set, or no match, returns null so the
    // container creates a new connection.
    Iterator i = managedConnections.iterator();
    while (i.hasNext())
        {
        ManagedConnectionImpl mc  = (ManagedConnectionImpl) i.next();
        ServiceConnection     cnn = mc.getConnection();

        cnn.getService().getInfo().getServiceName();

        // cri1 is the request the connection was built with. Its service name, config URI, XML
        // config and class loader chose the transactional service, so exactly these four must
        // match.
        ConnectionRequestInfoImpl cri1 = mc.getConnectionRequestInfo();
        // A null request is compared against the same shared defaults the constructor uses for
        // null. A connection created without request info therefore matches a later request
        // without one.
        ConnectionRequestInfoImpl cri2 = (ConnectionRequestInfoImpl)(connectionRequestInfo == null ?
                ManagedConnectionImpl.DEFAULT_CONNECTION_INFO : connectionRequestInfo);

        // match managed connection factory
        if (!Base.equals(mc.getManagedConnectionFactory(), this))
            {
            // Since equals treats every ManagedConnectionFactoryImpl as equal, this check only
            // skips connections whose factory is null or of another type.
            continue;
            }

        // match subject
        if (!Base.equals(mc.getSubject(), subject))
            {
            continue;
            }

        // match connection request info
        if (!(Base.equals(cri1.getServiceName(),  cri2.getServiceName())  &&
              Base.equals(cri1.getConfigURI(),    cri2.getConfigURI())    &&
              Base.equals(cri1.getXmlConfig(),    cri2.getXmlConfig())    &&
              Base.equals(cri1.getClassLoader(),  cri2.getClassLoader())))
            {
            continue;
            }

        // Auto-commit, isolation, eager and timeout are not compared; they are reapplied here from
        // the new request. The stored request info stays the one from construction, so later
        // matches still compare against the original four keys.
        mc.initConnection(cri2);
        return mc;
        }

    return null;
    }

    /**
     * Creates a connection factory with the specified connection manager
     *
     * @param connectionManager  the ConnectionManager to set on the created
     *                           ConnectionFactory
     *
     * @see javax.resource.spi.ManagedConnectionFactory#createConnectionFactory
     */
    public Object createConnectionFactory(ConnectionManager connectionManager)
            throws ResourceException
        {
        // Record the manager's lazy capabilities before handing it out, so enlist() and cleanup
        // can use them for connections created through the returned factory.
        setConnectionManager(connectionManager);
        return new ConnectionFactoryImpl(this, connectionManager);
        }

    /**
     * @see javax.resource.spi.ManagedConnectionFactory#setLogWriter
     */
    public void setLogWriter(PrintWriter printWriter)
            throws ResourceException
        {
        m_logWriter = printWriter;
        }

    /**
     * @see javax.resource.spi.ManagedConnectionFactory#getLogWriter
     */
    public PrintWriter getLogWriter()
            throws ResourceException
        {
        return m_logWriter;
        }

    /**
     * Retrieves a set of all the invalid ManagedConnections based on the
     * supplied managedConnections
     *
     * @param managedConnections the set of pooled ManagedConnections that
     *                           should be tested for validity
     *
     * @return the set of invalid ManagedConnections, empty if all are valid
     *
     * @see javax.resource.spi.ValidatingManagedConnectionFactory#getInvalidConnections
     */
    public Set getInvalidConnections(Set managedConnections)
            throws ResourceException
        {
        // A new set is returned and the input set is left unchanged. Elements must be
        // ManagedConnectionImpl, or the cast throws.
        Set setInvalid = new HashSet();
        Iterator i = managedConnections.iterator();
        while (i.hasNext())
            {
            ManagedConnectionImpl managedConnection = (ManagedConnectionImpl) i.next();
            if (!managedConnection.isValid())
                {
                setInvalid.add(managedConnection);
                }
            }
        return setInvalid;
        }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
        {
        // since we only have our type to base equality on, our hash code is 7.
        return 7;
        }

    // ----- equality -------------------------------------------------------

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object obj)
        {
        // all instances of this factory are interchangeable
        return obj instanceof ManagedConnectionFactoryImpl;
        }

    /**
     * Get the LazyAssociatableConnectionManager
     *
     * @return the LazyAssociatableConnectionManager, if set
     */
    public LazyAssociatableConnectionManager getLazyAssociatableConnectionManager()
        {
        // Null unless a manager implementing this interface was set. cleanup uses this to choose
        // between dissociating and invalidating handles.
        return m_lazyAssociatableConnectionManager;
        }

    // ----- internal helpers  ----------------------------------------------

    /**
     * Set the ConnectionManager for use by this ConnectionFactory
     *
     * @param connectionManager  connection manager to set
     */
    protected void setConnectionManager(ConnectionManager connectionManager)
        {
        // A manager may implement both interfaces, and each role is recorded independently. A
        // manager that implements neither leaves any previously recorded values in place.
        if (connectionManager instanceof LazyEnlistableConnectionManager)
            {
            m_lazyEnlistableConnectionManager = (LazyEnlistableConnectionManager) connectionManager;
            }
        if (connectionManager instanceof LazyAssociatableConnectionManager)
            {
            m_lazyAssociatableConnectionManager = (LazyAssociatableConnectionManager) connectionManager;
            }
        }

    /**
     * Enlist the specified managedConnection into the current transaction. Note
     * that this assumes that there is a LazyEnlistableConnectionManager in
     * place - if not,  it's the caller's responsibility to enlist the resource.
     *
     * @param managedConnection  ManagedConnectionImpl to lazily enlist
     */
    protected void enlist(ManagedConnection managedConnection)
            throws ResourceException
        {
        // Without a lazy-enlistable manager this does nothing. setupTransaction then checks
        // isEnlisted again, so an unenlisted connection can still fall back to a local
        // transaction.
        if (m_lazyEnlistableConnectionManager != null)
            {
            m_lazyEnlistableConnectionManager.lazyEnlist(managedConnection);
            }
        }

    // ----- data fields ----------------------------------------------------

    /**
     * The log writer set through calls to the setter.
     */
    private PrintWriter m_logWriter;

    /**
     * LazyEnlistableConnectionManager used for setting up the
     * connections lazily
     */
    private LazyEnlistableConnectionManager m_lazyEnlistableConnectionManager;

    /**
     * LazyAssociatableConnectionManager used for associating connections
     * lazily
     */
    private LazyAssociatableConnectionManager m_lazyAssociatableConnectionManager;
    }
