/*
 * Stand-in for the cache library's invocable map: only the members this project calls.
 */
package com.tangosol.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map whose entries can be processed and aggregated in place.
 */
public interface InvocableMap
        extends Map
    {
    public Object invoke(Object oKey, EntryProcessor processor);

    public Map invokeAll(Collection colKeys, EntryProcessor processor);

    public Map invokeAll(Filter filter, EntryProcessor processor);

    public Object aggregate(Collection colKeys, EntryAggregator agent);

    public Object aggregate(Filter filter, EntryAggregator agent);

    /**
     * An entry of an invocable map.
     */
    public interface Entry
            extends Map.Entry
        {
        /**
         * Return true if the entry exists in the map.
         */
        public boolean isPresent();

        /**
         * Remove the entry from the map.
         *
         * @param fSynthetic  true if the removal is not a user change
         */
        public void remove(boolean fSynthetic);
        }

    /**
     * A function run against one entry.
     */
    public interface EntryProcessor
        {
        public Object process(Entry entry);
        }

    /**
     * A function run against a set of entries.
     */
    public interface EntryAggregator
        {
        public Object aggregate(Set setEntries);
        }
    }
