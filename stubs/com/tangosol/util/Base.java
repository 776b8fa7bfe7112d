/*
 * Stand-in for the cache library's base helpers: only the members this project calls.
 */
package com.tangosol.util;

/**
 * Null-safe equality and exception wrapping.
 */
public abstract class Base
    {
    /**
     * Compare two references for equality, either of which may be null.
     *
     * @param o1  the first object
     * @param o2  the second object
     *
     * @return true if both are null or o1 equals o2
     */
    public static boolean equals(Object o1, Object o2)
        {
        return o1 == null ? o2 == null : o1 == o2 || o1.equals(o2);
        }

    /**
     * Return the given throwable as a RuntimeException, wrapping it if it is not one.
     *
     * @param e  the throwable
     *
     * @return a RuntimeException
     */
    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }
