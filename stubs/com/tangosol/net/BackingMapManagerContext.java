/*
 * Stand-in for the partitioned cache service's backing map manager context: a partition count and
 * the backing maps it holds, by cache name.
 */
package com.tangosol.net;

import com.tangosol.util.Binary;
import com.tangosol.util.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The backing maps of a storage member and the conversions between objects and binaries.
 */
public class BackingMapManagerContext
    {
    /**
     * Create a context of the given partition count holding the named caches.
     *
     * @param cPartitions  the partition count
     * @param asCacheName  the names of the caches held
     */
    public BackingMapManagerContext(int cPartitions, String... asCacheName)
        {
        f_cPartitions = cPartitions;
        for (String sCacheName : asCacheName)
            {
            f_mapContext.put(sCacheName, new BackingMapContext(this, sCacheName));
            }
        }

    /**
     * Return the context of the named cache, or null if it is not held here.
     */
    public BackingMapContext getBackingMapContext(String sCacheName)
        {
        return f_mapContext.get(sCacheName);
        }

    /**
     * Return the partition of a binary key, from its hash.
     */
    public int getKeyPartition(Binary binKey)
        {
        return Math.floorMod(binKey.hashCode(), f_cPartitions);
        }

    public Converter<Object, Binary> getKeyToInternalConverter()
        {
        return BackingMapManagerContext::toBinary;
        }

    public Converter<Object, Binary> getValueToInternalConverter()
        {
        return BackingMapManagerContext::toBinary;
        }

    public Converter<Binary, Object> getValueFromInternalConverter()
        {
        return BackingMapManagerContext::fromBinary;
        }

    /**
     * Serialize an object (null stays null).
     */
    protected static Binary toBinary(Object o)
        {
        if (o == null)
            {
            return null;
            }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ObjectOutputStream    oos = new ObjectOutputStream(out))
            {
            oos.writeObject(o);
            oos.flush();
            return new Binary(out.toByteArray());
            }
        catch (IOException e)
            {
            throw new IllegalArgumentException(e);
            }
        }

    /**
     * Deserialize a binary (null stays null).
     */
    protected static Object fromBinary(Binary bin)
        {
        if (bin == null)
            {
            return null;
            }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bin.toByteArray())))
            {
            return ois.readObject();
            }
        catch (IOException | ClassNotFoundException e)
            {
            throw new IllegalArgumentException(e);
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The partition count.
     */
    private final int f_cPartitions;

    /**
     * The backing map contexts by cache name.
     */
    private final Map<String, BackingMapContext> f_mapContext = new LinkedHashMap<>();
    }
