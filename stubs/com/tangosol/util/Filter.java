/*
 * Stand-in for the cache library's query filter interface.
 */
package com.tangosol.util;

/**
 * A predicate over cache values.
 */
public interface Filter
    {
    /**
     * Evaluate the filter against a value.
     *
     * @param o  the value
     *
     * @return true if the value passes
     */
    public boolean evaluate(Object o);
    }
