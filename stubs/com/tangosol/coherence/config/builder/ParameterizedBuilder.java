/*
 * Stand-in for the cache configuration's builder interface.
 */
package com.tangosol.coherence.config.builder;

/**
 * Builds an instance of T.
 *
 * @param <T>  the type built
 */
public interface ParameterizedBuilder<T>
    {
    /**
     * Realize an instance.
     *
     * @param resolver        the parameter resolver (always null here)
     * @param loader          the class loader
     * @param listParameters  the parameters (always null here)
     *
     * @return the instance
     */
    public T realize(Object resolver, ClassLoader loader, Object listParameters);
    }
