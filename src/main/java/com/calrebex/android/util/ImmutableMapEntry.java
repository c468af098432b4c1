/*
 * A key/value pair that cannot be changed once built. Its equals and hashCode follow the Map.Entry
 * rules, so it can be compared with other Map.Entry implementations and mixed with them in hashed
 * collections.
 */
package com.calrebex.android.util;

import java.io.Serializable;
import java.util.Map;

/**
 * Immutable map entry class
 * @param <K> The type of key
 * @param <V> The type of value
 * @see java.util.Map.Entry
 */
public class ImmutableMapEntry<K, V> implements Map.Entry<K, V>, Serializable
{
    private final K mKey;
    private final V mValue;

    public ImmutableMapEntry(K key, V value)
    {
        mKey = key;
        mValue = value;
    }

    @Override
    public K getKey() { return mKey; }

    @Override
    public V getValue() { return mValue; }

    @Override
    public V setValue(V v)
    {
        // Always throws, because both fields are final.
        throw new UnsupportedOperationException(String.format("Cannot change values of %1$s", "ImmutableMapEntry"));
    }

    @Override
    public int hashCode()
    {
        // XOR of the key and value hashes, with 0 for null, as Map.Entry requires.
        return (mKey != null ? mKey.hashCode() : 0) ^ (mValue != null ? mValue.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        // Accepts any Map.Entry, not just this class, and compares both key and value with
        // null-aware equality.
        if (!(o instanceof Map.Entry)) return false;
        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
        return (mKey == null ? e.getKey() == null : mKey.equals(e.getKey()))
                && (mValue == null ? e.getValue() == null : mValue.equals(e.getValue()));
    }
}
