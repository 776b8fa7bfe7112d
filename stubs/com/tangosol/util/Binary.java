/*
 * Stand-in for the cache library's binary type: an immutable byte sequence, equal by content.
 */
package com.tangosol.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An immutable sequence of bytes.
 */
public final class Binary
        implements Serializable
    {
    /**
     * Create a binary over a copy of the given bytes.
     *
     * @param ab  the bytes
     */
    public Binary(byte[] ab)
        {
        f_ab = ab.clone();
        }

    public int length()
        {
        return f_ab.length;
        }

    public byte[] toByteArray()
        {
        return f_ab.clone();
        }

    /**
     * Split this binary into consecutive parts of at most the given length (at least one part).
     *
     * @param cbMax  the maximum length of a part
     *
     * @return the parts in order
     */
    public Binary[] split(int cbMax)
        {
        Binary[] aBin = new Binary[Math.max(1, (f_ab.length + cbMax - 1) / cbMax)];
        for (int i = 0; i < aBin.length; i++)
            {
            aBin[i] = new Binary(Arrays.copyOfRange(f_ab, i * cbMax, Math.min(f_ab.length, (i + 1) * cbMax)));
            }
        return aBin;
        }

    @Override
    public boolean equals(Object o)
        {
        return o instanceof Binary && Arrays.equals(f_ab, ((Binary) o).f_ab);
        }

    @Override
    public int hashCode()
        {
        return Arrays.hashCode(f_ab);
        }

    @Override
    public String toString()
        {
        return "Binary(length=" + f_ab.length + ')';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The bytes.
     */
    private final byte[] f_ab;
    }
