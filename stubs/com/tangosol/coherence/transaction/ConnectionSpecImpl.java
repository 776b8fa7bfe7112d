/*
 * Stand-in for the transactional cache service's connection spec: the settings a connection is
 * requested with.
 */
package com.tangosol.coherence.transaction;

/**
 * A settable connection spec; defaults: auto-commit, eager, READ_COMMITTED, timeout 0.
 */
public class ConnectionSpecImpl
        implements ConnectionFactory.ConnectionSpec, javax.resource.cci.ConnectionSpec
    {
    /**
     * Create a spec for the default service.
     */
    public ConnectionSpecImpl()
        {
        }

    /**
     * Create a spec for the named service.
     *
     * @param sServiceName  the service name
     */
    public ConnectionSpecImpl(String sServiceName)
        {
        m_sServiceName = sServiceName;
        }

    public String getServiceName()
        {
        return m_sServiceName;
        }

    public void setServiceName(String sServiceName)
        {
        m_sServiceName = sServiceName;
        }

    public String getConfigURI()
        {
        return m_sConfigURI;
        }

    public void setConfigURI(String sConfigURI)
        {
        m_sConfigURI = sConfigURI;
        }

    public String getXmlConfig()
        {
        return m_sXmlConfig;
        }

    public void setXmlConfig(String sXmlConfig)
        {
        m_sXmlConfig = sXmlConfig;
        }

    public ClassLoader getClassLoader()
        {
        return m_loader;
        }

    public void setClassLoader(ClassLoader loader)
        {
        m_loader = loader;
        }

    public Isolation getIsolation()
        {
        return m_isolation;
        }

    public void setIsolation(Isolation isolation)
        {
        m_isolation = isolation;
        }

    public boolean isAutoCommit()
        {
        return m_fAutoCommit;
        }

    /**
     * Set the commit option, that is auto-commit.
     *
     * @param fAutoCommit  true for auto-commit
     */
    public void setCommitOption(boolean fAutoCommit)
        {
        m_fAutoCommit = fAutoCommit;
        }

    public boolean isEager()
        {
        return m_fEager;
        }

    public void setEager(boolean fEager)
        {
        m_fEager = fEager;
        }

    /**
     * Return the transaction timeout in seconds, 0 for the service default.
     */
    public int getTimeout()
        {
        return m_cSeconds;
        }

    public void setTimeout(int cSeconds)
        {
        m_cSeconds = cSeconds;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The service name, null for the default service.
     */
    private String m_sServiceName;

    /**
     * The cache configuration URI.
     */
    private String m_sConfigURI;

    /**
     * The XML configuration.
     */
    private String m_sXmlConfig;

    /**
     * The class loader.
     */
    private ClassLoader m_loader;

    /**
     * The isolation level.
     */
    private Isolation m_isolation = Isolation.READ_COMMITTED;

    /**
     * Whether each write commits on its own.
     */
    private boolean m_fAutoCommit = true;

    /**
     * Whether the connection is eager.
     */
    private boolean m_fEager = true;

    /**
     * The transaction timeout in seconds.
     */
    private int m_cSeconds;
    }
