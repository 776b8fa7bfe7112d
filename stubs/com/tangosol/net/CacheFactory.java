/*
 * Stand-in for the cache library's static factory: only the logging and cluster members this project calls.
 */
package com.tangosol.net;

/**
 * Logging entry point.
 */
public abstract class CacheFactory
    {
    /**
     * Log a message at the given level to standard error.
     *
     * @param sMessage  the message
     * @param nLevel    the level; messages above {@link #LOG_MAX} are dropped
     */
    public static void log(String sMessage, int nLevel)
        {
        if (nLevel <= LOG_MAX)
            {
            System.err.println("<" + nLevel + "> " + sMessage);
            }
        }

    /**
     * Return the local cluster, named by the system property "cluster.name" (default "local").
     *
     * @return the local cluster
     */
    public static synchronized Cluster getCluster()
        {
        if (s_cluster == null)
            {
            s_cluster = new Cluster(System.getProperty("cluster.name", "local"));
            }
        return s_cluster;
        }

    /**
     * The local cluster, created on first use.
     */
    private static Cluster s_cluster;

    /**
     * Informational level.
     */
    public static final int LOG_INFO  = 3;

    /**
     * Debug level.
     */
    public static final int LOG_DEBUG = 5;

    /**
     * The highest level that is logged, from the system property "log.level" (default 5).
     */
    public static final int LOG_MAX   = Integer.getInteger("log.level", LOG_DEBUG);
    }
