/*
 * Stand-in for the common library's filtering iterator.
 */
package com.oracle.common.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * An iterator over the elements of another that pass a predicate.
 *
 * @param <T>  the element type
 */
public class PredicateIterator<T>
        implements Iterator<T>
    {
    /**
     * Create an iterator.
     *
     * @param iter       the underlying iterator
     * @param predicate  the test an element must pass
     */
    public PredicateIterator(Iterator<T> iter, Predicate<? super T> predicate)
        {
        f_iter      = iter;
        f_predicate = predicate;
        }

    @Override
    public boolean hasNext()
        {
        while (!m_fNext && f_iter.hasNext())
            {
            T t = f_iter.next();
            if (f_predicate.test(t))
                {
                m_next  = t;
                m_fNext = true;
                }
            }
        return m_fNext;
        }

    @Override
    public T next()
        {
        if (!hasNext())
            {
            throw new NoSuchElementException();
            }
        m_fNext = false;
        return m_next;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The underlying iterator.
     */
    private final Iterator<T> f_iter;

    /**
     * The test an element must pass.
     */
    private final Predicate<? super T> f_predicate;

    /**
     * The next element that passed, valid while {@link #m_fNext}.
     */
    private T m_next;

    /**
     * True if {@link #m_next} holds an element not returned yet.
     */
    private boolean m_fNext;
    }
