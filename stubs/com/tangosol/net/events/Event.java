/*
 * Stand-in for the cache service's event type: its type and the interceptor chain it runs through.
 */
package com.tangosol.net.events;

/**
 * An event dispatched to a chain of interceptors.
 *
 * @param <T>  the type enum
 */
public abstract class Event<T extends Enum<T>>
    {
    /**
     * Create an event.
     *
     * @param type          the event type
     * @param aInterceptor  the interceptors, in the order they are registered
     */
    protected Event(T type, EventInterceptor[] aInterceptor)
        {
        f_type         = type;
        f_aInterceptor = aInterceptor;
        }

    public T getType()
        {
        return f_type;
        }

    /**
     * Run the interceptors not run yet, in order; the host calls this to dispatch the event.
     */
    public void nextInterceptor()
        {
        while (m_iNext < f_aInterceptor.length)
            {
            f_aInterceptor[m_iNext++].onEvent(this);
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The event type.
     */
    private final T f_type;

    /**
     * The interceptors.
     */
    private final EventInterceptor[] f_aInterceptor;

    /**
     * The index of the next interceptor to run.
     */
    private int m_iNext;
    }
