/*
 * Stand-in for the cache service's event interceptor interface.
 */
package com.tangosol.net.events;

/**
 * Receives events.
 */
public interface EventInterceptor
    {
    public void onEvent(Event event);
    }
