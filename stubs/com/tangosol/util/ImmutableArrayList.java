/*
 * Stand-in for the cache library's immutable array list.
 */
package com.tangosol.util;

import java.util.AbstractList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An unmodifiable list over a copy of an array.
 *
 * @param <T>  the element type
 */
public class ImmutableArrayList<T>
        extends AbstractList<T>
    {
    /**
     * Create a list of the given elements.
     *
     * @param aElement  the elements
     */
    public ImmutableArrayList(T[] aElement)
        {
        f_aElement = aElement.clone();
        }

    @Override
    public T get(int i)
        {
        return f_aElement[i];
        }

    @Override
    public int size()
        {
        return f_aElement.length;
        }

    /**
     * Return the elements as an unmodifiable set, in list order.
     *
     * @return the set of elements
     */
    public Set<T> getSet()
        {
        return Collections.unmodifiableSet(new LinkedHashSet<>(this));
        }

    // ----- data members ---------------------------------------------------

    /**
     * The elements.
     */
    private final T[] f_aElement;
    }
