/*
 * Stand-in for the transactional cache service's cache as one connection sees it: the committed
 * data with this connection's held writes laid over it.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.internal.TransactionalService.Store;
import com.tangosol.net.CacheService;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named cache bound to a connection.
 */
public class CacheView
        implements OptimisticNamedCache
    {
    /**
     * Create the view of a cache for a connection.
     *
     * @param connection  the connection
     * @param sCache      the cache name
     */
    public CacheView(ServiceConnection connection, String sCache)
        {
        f_connection = connection;
        f_sCache     = sCache;
        f_store      = connection.getService().ensureStore(sCache);
        }

    // ----- OptimisticNamedCache interface ---------------------------------

    public void insert(Object oKey, Object oValue)
        {
        if (containsKey(oKey))
            {
            throw new IllegalStateException("insert refused: key " + oKey + " is present");
            }
        put(oKey, oValue);
        }

    public void update(Object oKey, Object oValue, Filter validator)
        {
        check("update", oKey, validator);
        put(oKey, oValue);
        }

    public void delete(Object oKey, Filter validator)
        {
        check("delete", oKey, validator);
        remove(oKey);
        }

    // ----- NamedCache interface -------------------------------------------

    public String getCacheName()
        {
        return f_sCache;
        }

    public CacheService getCacheService()
        {
        return f_connection.getService();
        }

    public boolean isActive()
        {
        return !isReleased();
        }

    public boolean isReleased()
        {
        return m_fReleased || isDestroyed();
        }

    public boolean isDestroyed()
        {
        return f_store.m_fDestroyed;
        }

    public void release()
        {
        f_store.removeListeners(this);
        m_fReleased = true;
        }

    public void destroy()
        {
        f_connection.getService().destroyStore(store());
        }

    public Object put(Object oKey, Object oValue, long cMillis)
        {
        Object oOld = get(oKey);
        write(oKey, new Object[] {oValue, cMillis > 0 ? System.currentTimeMillis() + cMillis : 0L});
        return oOld;
        }

    public Map getAll(Collection colKeys)
        {
        Map mapAll = snapshot();
        mapAll.keySet().retainAll(colKeys);
        return mapAll;
        }

    public void addMapListener(MapListener listener)
        {
        store().addListener(listener, Store.ALL, this);
        }

    public void removeMapListener(MapListener listener)
        {
        store().removeListener(listener, Store.ALL);
        }

    public void addMapListener(MapListener listener, Object oKey, boolean fLite)
        {
        store().addListener(listener, oKey, this);
        }

    public void removeMapListener(MapListener listener, Object oKey)
        {
        store().removeListener(listener, oKey);
        }

    public void addMapListener(MapListener listener, Filter filter, boolean fLite)
        {
        store().addListener(listener, filter, this);
        }

    public void removeMapListener(MapListener listener, Filter filter)
        {
        store().removeListener(listener, filter);
        }

    public Set keySet(Filter filter)
        {
        Set setKey = new LinkedHashSet();
        for (Map.Entry entry : select(filter))
            {
            setKey.add(entry.getKey());
            }
        return setKey;
        }

    public Set entrySet(Filter filter)
        {
        return entries(select(filter));
        }

    public Set entrySet(Filter filter, Comparator comparator)
        {
        List<Map.Entry> listEntry = select(filter);
        Comparator      cmpValue  = comparator == null ? Comparator.naturalOrder() : comparator;
        listEntry.sort((e1, e2) -> cmpValue.compare(e1.getValue(), e2.getValue()));
        return entries(listEntry);
        }

    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        Store store = store();
        synchronized (store)
            {
            store.f_mapIndex.put(extractor, comparator);
            }
        }

    public void removeIndex(ValueExtractor extractor)
        {
        Store store = store();
        synchronized (store)
            {
            store.f_mapIndex.remove(extractor);
            }
        }

    // ----- ConcurrentMap interface ----------------------------------------

    public boolean lock(Object oKey, long cWait)
        {
        return store().lock(oKey, f_connection, cWait);
        }

    public boolean lock(Object oKey)
        {
        return lock(oKey, 0L);
        }

    public boolean unlock(Object oKey)
        {
        return store().unlock(oKey, f_connection);
        }

    // ----- InvocableMap interface -----------------------------------------

    public Object invoke(Object oKey, EntryProcessor processor)
        {
        return processor.process(new Entry(oKey));
        }

    public Map invokeAll(Collection colKeys, EntryProcessor processor)
        {
        Map mapResult = new LinkedHashMap();
        for (Object oKey : colKeys)
            {
            mapResult.put(oKey, invoke(oKey, processor));
            }
        return mapResult;
        }

    public Map invokeAll(Filter filter, EntryProcessor processor)
        {
        return invokeAll(keySet(filter), processor);
        }

    public Object aggregate(Collection colKeys, EntryAggregator agent)
        {
        return agent.aggregate(entries(new ArrayList<>(getAll(colKeys).entrySet())));
        }

    public Object aggregate(Filter filter, EntryAggregator agent)
        {
        return agent.aggregate(entrySet(filter));
        }

    // ----- Map interface --------------------------------------------------

    public int size()
        {
        return snapshot().size();
        }

    public boolean isEmpty()
        {
        return snapshot().isEmpty();
        }

    public boolean containsKey(Object oKey)
        {
        return snapshot().containsKey(oKey);
        }

    public boolean containsValue(Object oValue)
        {
        return snapshot().containsValue(oValue);
        }

    public Object get(Object oKey)
        {
        return snapshot().get(oKey);
        }

    public Object put(Object oKey, Object oValue)
        {
        return put(oKey, oValue, EXPIRY_DEFAULT);
        }

    public Object remove(Object oKey)
        {
        Object oOld = get(oKey);
        write(oKey, null);
        return oOld;
        }

    public void putAll(Map map)
        {
        for (Object o : map.entrySet())
            {
            Map.Entry entry = (Map.Entry) o;
            put(entry.getKey(), entry.getValue());
            }
        }

    public void clear()
        {
        for (Object oKey : snapshot().keySet())
            {
            remove(oKey);
            }
        }

    public Set keySet()
        {
        // This returns a read-only copy of the keys this connection sees at the moment of the
        // call. The Map contract instead gives a key set that is a view backed by the map and
        // supports removal. Here later writes do not show up in it, and removing through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(snapshot().keySet());
        }

    public Collection values()
        {
        // In the same way, this is a detached read-only copy of the values, where the Map contract
        // gives a backed view that supports removal.
        return Collections.unmodifiableCollection(snapshot().values());
        }

    public Set entrySet()
        {
        return entrySet((Filter) null);
        }

    // ----- internal -------------------------------------------------------

    /**
     * Return the store, refusing use once this view is released or destroyed.
     */
    private Store store()
        {
        if (!isActive())
            {
            throw new IllegalStateException("cache " + f_sCache + " was released or destroyed");
            }
        return f_store;
        }

    /**
     * Return what this connection sees: the committed entries with its held writes over them.
     */
    private Map<Object, Object> snapshot()
        {
        Map<Object, Object> map    = store().copy();
        long                ldtNow = System.currentTimeMillis();
        for (Map.Entry<Object, Object[]> change : f_connection.getHeld(f_store).entrySet())
            {
            Object[] ao = change.getValue();
            if (ao == null || (Long) ao[1] > 0 && (Long) ao[1] <= ldtNow)
                {
                map.remove(change.getKey());
                }
            else
                {
                map.put(change.getKey(), ao[0]);
                }
            }
        return map;
        }

    /**
     * Hold a write while the connection holds writes, else commit it.
     *
     * @param oKey      the key
     * @param aoChange  {value, expiry time or 0}, or null to remove the key
     */
    private void write(Object oKey, Object[] aoChange)
        {
        Store store = store();
        if (f_connection.isHolding())
            {
            f_connection.getHeld(store).put(oKey, aoChange);
            }
        else
            {
            store.apply(oKey, aoChange);
            }
        }

    /**
     * Refuse an update or delete of a missing key or of a value the validator rejects.
     */
    private void check(String sOp, Object oKey, Filter validator)
        {
        Map map = snapshot();
        if (!map.containsKey(oKey))
            {
            throw new IllegalStateException(sOp + " refused: key " + oKey + " is missing");
            }
        if (validator != null && !validator.evaluate(map.get(oKey)))
            {
            throw new IllegalStateException(sOp + " refused: the value of key " + oKey + " fails the validator");
            }
        }

    /**
     * Return the entries whose values pass the filter (all for null).
     */
    private List<Map.Entry> select(Filter filter)
        {
        List<Map.Entry> listEntry = new ArrayList<>();
        for (Map.Entry entry : snapshot().entrySet())
            {
            if (filter == null || filter.evaluate(entry.getValue()))
                {
                listEntry.add(entry);
                }
            }
        return listEntry;
        }

    /**
     * Return live entries of this view for the given keys, in order.
     */
    private Set entries(List<Map.Entry> listEntry)
        {
        Set setEntry = new LinkedHashSet();
        for (Map.Entry entry : listEntry)
            {
            setEntry.add(new Entry(entry.getKey()));
            }
        return setEntry;
        }

    /**
     * An entry of this view: reads and writes go through the view.
     */
    protected class Entry
            implements InvocableMap.Entry
        {
        /**
         * Create the entry of a key.
         *
         * @param oKey  the key
         */
        protected Entry(Object oKey)
            {
            f_oKey = oKey;
            }

        public Object getKey()
            {
            return f_oKey;
            }

        public Object getValue()
            {
            return get(f_oKey);
            }

        public Object setValue(Object oValue)
            {
            return put(f_oKey, oValue);
            }

        public boolean isPresent()
            {
            return containsKey(f_oKey);
            }

        public void remove(boolean fSynthetic)
            {
            CacheView.this.remove(f_oKey);
            }

        @Override
        public String toString()
            {
            return f_oKey + "=" + getValue();
            }

        /**
         * The key.
         */
        private final Object f_oKey;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The connection this view belongs to.
     */
    private final ServiceConnection f_connection;

    /**
     * The cache name.
     */
    private final String f_sCache;

    /**
     * The committed data of the cache.
     */
    private final Store f_store;

    /**
     * Whether this view was released.
     */
    private boolean m_fReleased;
    }
