/*
 * Stand-in for the cache library's value extractor: the type that indexes are declared with.
 */
package com.tangosol.util;

/**
 * Extracts a part of a cache value; here it only names an index.
 */
public interface ValueExtractor
    {
    }
