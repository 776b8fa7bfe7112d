/*
 * Stand-in for the message bus's depot: resolves end point names.
 */
package com.oracle.common.net.exabus;

/**
 * Resolves end points by name.
 */
public class Depot
    {
    /**
     * Resolve the named end point.
     *
     * @param sName  the end point name, e.g. "tmb://127.0.0.1:7001"
     *
     * @return an end point equal to any other of that name
     */
    public EndPoint resolveEndPoint(String sName)
        {
        return new NamedEndPoint(sName);
        }

    /**
     * An end point known by its name alone.
     */
    protected static class NamedEndPoint
            implements EndPoint
        {
        protected NamedEndPoint(String sName)
            {
            f_sName = sName;
            }

        public String getCanonicalName()
            {
            return f_sName;
            }

        public boolean equals(Object o)
            {
            return o instanceof NamedEndPoint && f_sName.equals(((NamedEndPoint) o).f_sName);
            }

        public int hashCode()
            {
            return f_sName.hashCode();
            }

        public String toString()
            {
            return f_sName;
            }

        /**
         * The canonical name.
         */
        private final String f_sName;
        }
    }
