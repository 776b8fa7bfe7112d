package com.tangosol.coherence.transaction.internal.ra;

/**
 * Simple proxy interface.
 * <p>
 * A {@link Proxy} keeps a fixed identity for a user-visible object while
 * forwarding to a {@link #getDelegate() delegate}. Any call which needs the
 * delegate is expected to trigger {@link #intercept()} first.
 * </p>
 */
public interface Proxy {
    /**
     * Trigger interception processing before the delegate is used.
     */
    public void intercept();

    /**
     * Obtain the delegate to which this Proxy forwards.
     *
     * @return the delegate of this proxy
     */
    public Object getDelegate();
}
