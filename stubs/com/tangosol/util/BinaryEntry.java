/*
 * Stand-in for the partitioned cache service's binary entry: live over one key of one backing map.
 */
package com.tangosol.util;

import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;

import java.util.Map;

/**
 * An entry of a backing map in its binary form; reads and writes go to the backing map.
 */
public class BinaryEntry
        implements InvocableMap.Entry
    {
    /**
     * Create an entry over a key of a backing map; its original value is the one held now.
     *
     * @param ctx     the backing map context
     * @param binKey  the binary key
     */
    public BinaryEntry(BackingMapContext ctx, Binary binKey)
        {
        f_ctx         = ctx;
        f_binKey      = binKey;
        f_binOrigValue = ctx.getBackingMap().get(binKey);
        }

    public BackingMapContext getBackingMapContext()
        {
        return f_ctx;
        }

    public BackingMapManagerContext getContext()
        {
        return f_ctx.getManagerContext();
        }

    public Binary getBinaryKey()
        {
        return f_binKey;
        }

    public Binary getBinaryValue()
        {
        return getBackingMap().get(f_binKey);
        }

    public Binary getOriginalBinaryValue()
        {
        return f_binOrigValue;
        }

    @Override
    public Object getKey()
        {
        return getContext().getValueFromInternalConverter().convert(f_binKey);
        }

    @Override
    public Object getValue()
        {
        return getContext().getValueFromInternalConverter().convert(getBinaryValue());
        }

    /**
     * Set the value; a null value stays present (marked for delete).
     */
    @Override
    public Object setValue(Object oValue)
        {
        Object oOld = getValue();
        updateBinaryValue(getContext().getValueToInternalConverter().convert(oValue));
        return oOld;
        }

    public void updateBinaryValue(Binary binValue)
        {
        getBackingMap().put(f_binKey, binValue);
        }

    @Override
    public boolean isPresent()
        {
        return getBackingMap().containsKey(f_binKey);
        }

    @Override
    public void remove(boolean fSynthetic)
        {
        m_fSynthetic = fSynthetic;
        getBackingMap().remove(f_binKey);
        }

    public boolean isSynthetic()
        {
        return m_fSynthetic;
        }

    /**
     * Mark the change of this entry as synthetic (not a user change).
     */
    public BinaryEntry setSynthetic(boolean fSynthetic)
        {
        m_fSynthetic = fSynthetic;
        return this;
        }

    public boolean isValueLoaded()
        {
        return m_fValueLoaded;
        }

    /**
     * Mark the value of this entry as brought by a cache loader.
     */
    public BinaryEntry setValueLoaded(boolean fLoaded)
        {
        m_fValueLoaded = fLoaded;
        return this;
        }

    public long getExpiry()
        {
        return m_lExpiry;
        }

    /**
     * Set the expiry of this entry.
     *
     * @param cMillis  the expiry in milliseconds
     */
    public void expire(long cMillis)
        {
        m_lExpiry = cMillis;
        }

    @Override
    public String toString()
        {
        return "BinaryEntry{" + f_ctx.getCacheName() + ", " + getKey() + '=' + getValue() + '}';
        }

    /**
     * Return the backing map this entry is over.
     */
    protected Map<Binary, Binary> getBackingMap()
        {
        return f_ctx.getBackingMap();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The backing map context.
     */
    private final BackingMapContext f_ctx;

    /**
     * The binary key.
     */
    private final Binary f_binKey;

    /**
     * The binary value held when this entry was created.
     */
    private final Binary f_binOrigValue;

    /**
     * True if the change of this entry is synthetic.
     */
    private boolean m_fSynthetic;

    /**
     * True if a cache loader brought the value.
     */
    private boolean m_fValueLoaded;

    /**
     * The expiry in milliseconds.
     */
    private long m_lExpiry;
    }
