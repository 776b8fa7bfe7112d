/*
 * Stand-in for a transactional cache service: the committed data of its caches, shared by all
 * connections to it, with their listeners, locks and indexes.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.net.CacheService;
import com.tangosol.net.ServiceInfo;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A service holding named caches.
 */
public class TransactionalService
        implements CacheService, ServiceInfo
    {
    /**
     * Create a service.
     *
     * @param sName  the service name
     */
    public TransactionalService(String sName)
        {
        f_sName = sName;
        }

    public ServiceInfo getInfo()
        {
        return this;
        }

    public String getServiceName()
        {
        return f_sName;
        }

    /**
     * Return the committed data of the named cache, creating it on first use.
     *
     * @param sCache  the cache name
     *
     * @return the cache's store
     */
    public synchronized Store ensureStore(String sCache)
        {
        return f_mapStore.computeIfAbsent(sCache, s -> new Store());
        }

    /**
     * Destroy a cache: its data, listeners and locks are dropped and its name is free again.
     *
     * @param store  the cache's store
     */
    public synchronized void destroyStore(Store store)
        {
        f_mapStore.values().remove(store);
        synchronized (store)
            {
            store.m_fDestroyed = true;
            store.f_mapValue.clear();
            store.f_mapExpiry.clear();
            store.f_listListener.clear();
            store.f_mapLock.clear();
            }
        }

    /**
     * The committed entries of one cache.
     */
    public static class Store
        {
        /**
         * Return a copy of the live entries, dropping the expired ones first.
         *
         * @return the entries
         */
        public synchronized Map<Object, Object> copy()
            {
            evict();
            return new LinkedHashMap<>(f_mapValue);
            }

        /**
         * Drop the expired entries.
         */
        private void evict()
            {
            long ldtNow = System.currentTimeMillis();
            for (Iterator<Map.Entry<Object, Long>> iter = f_mapExpiry.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry<Object, Long> entry = iter.next();
                if (entry.getValue() <= ldtNow)
                    {
                    f_mapValue.remove(entry.getKey());
                    iter.remove();
                    }
                }
            }

        /**
         * Commit one change and tell the listeners.
         *
         * @param oKey      the key
         * @param aoChange  {value, expiry time or 0 for never}, or null to remove the key
         */
        public synchronized void apply(Object oKey, Object[] aoChange)
            {
            evict();
            boolean fPresent = f_mapValue.containsKey(oKey);
            Object  oOld     = f_mapValue.get(oKey);
            if (aoChange == null)
                {
                if (fPresent)
                    {
                    f_mapValue.remove(oKey);
                    f_mapExpiry.remove(oKey);
                    dispatch(MapEvent.ENTRY_DELETED, oKey, oOld, null);
                    }
                return;
                }
            long ldtExpiry = (Long) aoChange[1];
            f_mapValue.put(oKey, aoChange[0]);
            if (ldtExpiry > 0)
                {
                f_mapExpiry.put(oKey, ldtExpiry);
                }
            else
                {
                f_mapExpiry.remove(oKey);
                }
            dispatch(fPresent ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_INSERTED, oKey, oOld, aoChange[0]);
            }

        /**
         * Register a listener.
         *
         * @param listener   the listener
         * @param oSelector  {@link #ALL}, a Filter of the values, or a key
         * @param map        the cache it was registered with, the source of its events
         */
        public synchronized void addListener(MapListener listener, Object oSelector, Object map)
            {
            f_listListener.add(new Object[] {listener, oSelector, map});
            }

        /**
         * Unregister a listener from what it listens to.
         *
         * @param listener   the listener
         * @param oSelector  as given to addListener
         */
        public synchronized void removeListener(MapListener listener, Object oSelector)
            {
            f_listListener.removeIf(ao -> ao[0] == listener && Base.equals(ao[1], oSelector));
            }

        /**
         * Unregister all listeners registered through a cache.
         *
         * @param map  the cache
         */
        public synchronized void removeListeners(Object map)
            {
            f_listListener.removeIf(ao -> ao[2] == map);
            }

        /**
         * Lock a key for an owner.
         *
         * @param oKey    the key
         * @param oOwner  the owner (a connection)
         * @param cWait   milliseconds to wait: 0 not at all, -1 until granted
         *
         * @return true if the owner holds the lock
         */
        public synchronized boolean lock(Object oKey, Object oOwner, long cWait)
            {
            long ldtEnd = System.currentTimeMillis() + cWait;
            for (Object oHolder; (oHolder = f_mapLock.putIfAbsent(oKey, oOwner)) != null && oHolder != oOwner; )
                {
                long cRemain = ldtEnd - System.currentTimeMillis();
                if (cWait >= 0 && cRemain <= 0)
                    {
                    return false;
                    }
                try
                    {
                    wait(cWait < 0 ? 0 : cRemain);
                    }
                catch (InterruptedException e)
                    {
                    Thread.currentThread().interrupt();
                    return false;
                    }
                }
            return true;
            }

        /**
         * Unlock a key held by an owner.
         *
         * @param oKey    the key
         * @param oOwner  the owner
         *
         * @return true if the owner held the lock
         */
        public synchronized boolean unlock(Object oKey, Object oOwner)
            {
            boolean fHeld = f_mapLock.remove(oKey, oOwner);
            notifyAll();
            return fHeld;
            }

        /**
         * Tell the listeners that listen to this change.
         */
        private void dispatch(int nId, Object oKey, Object oOld, Object oNew)
            {
            for (Object[] ao : new ArrayList<>(f_listListener))
                {
                Object oSel = ao[1];
                if (oSel == ALL || (oSel instanceof Filter
                        ? nId != MapEvent.ENTRY_DELETED && ((Filter) oSel).evaluate(oNew)
                          || nId != MapEvent.ENTRY_INSERTED && ((Filter) oSel).evaluate(oOld)
                        : Base.equals(oSel, oKey)))
                    {
                    MapListener listener = (MapListener) ao[0];
                    MapEvent    evt      = new MapEvent(ao[2], nId, oKey, oOld, oNew);
                    switch (nId)
                        {
                        case MapEvent.ENTRY_INSERTED:
                            listener.entryInserted(evt);
                            break;
                        case MapEvent.ENTRY_UPDATED:
                            listener.entryUpdated(evt);
                            break;
                        default:
                            listener.entryDeleted(evt);
                        }
                    }
                }
            }

        /**
         * The selector of a listener that hears every change.
         */
        public static final Object ALL = new Object();

        /**
         * The committed values by key.
         */
        final Map<Object, Object> f_mapValue = new LinkedHashMap<>();

        /**
         * The expiry time of the keys that expire.
         */
        final Map<Object, Long> f_mapExpiry = new HashMap<>();

        /**
         * The listeners: {listener, selector, source cache}.
         */
        final List<Object[]> f_listListener = new ArrayList<>();

        /**
         * The lock owner by key.
         */
        final Map<Object, Object> f_mapLock = new HashMap<>();

        /**
         * The indexes: the comparator by extractor; kept only, they change no result.
         */
        final Map<Object, Comparator> f_mapIndex = new HashMap<>();

        /**
         * Whether the cache was destroyed.
         */
        volatile boolean m_fDestroyed;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The service name.
     */
    private final String f_sName;

    /**
     * The caches by name.
     */
    private final Map<String, Store> f_mapStore = new HashMap<>();
    }
