/*
 * Stand-in for the cache library's converter interface.
 */
package com.tangosol.util;

/**
 * Converts a value from one form into another.
 *
 * @param <F>  the type converted from
 * @param <T>  the type converted to
 */
public interface Converter<F, T>
    {
    public T convert(F from);
    }
