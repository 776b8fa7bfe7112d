/*
 * Stand-in for the cache library's thread-safe hash set.
 */
package com.tangosol.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set that may be read and changed by several threads at once.
 *
 * @param <E>  the element type
 */
public class SafeHashSet<E>
        extends AbstractSet<E>
    {
    @Override
    public boolean add(E e)
        {
        return f_set.add(e);
        }

    @Override
    public boolean contains(Object o)
        {
        return f_set.contains(o);
        }

    @Override
    public boolean remove(Object o)
        {
        return f_set.remove(o);
        }

    @Override
    public Iterator<E> iterator()
        {
        return f_set.iterator();
        }

    @Override
    public int size()
        {
        return f_set.size();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The elements.
     */
    private final Set<E> f_set = ConcurrentHashMap.newKeySet();
    }
