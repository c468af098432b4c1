package com.calrebex.android.util;

/**
 * Class to provide a holder for an object
 *
 * @param <T> The type of the object
 */
public class ObjectHolder<T>
{
    private T mValue;

    /**
     * Constructor for the default holder
     */
    public ObjectHolder()
    {
        this(null);
    }

    /**
     * Constructor for the default holder with a value
     *
     * @param value The value of the holder
     */
    public ObjectHolder(T value)
    {
        setValue(value);
    }

    /**
     * Sets the value of the holder
     *
     * @param value The new value of the holder
     */
    public void setValue(T value)
    {
        mValue = value;
    }

    /**
     * Gets the value of the holder
     */
    public T getValue()
    {
        return mValue;
    }
}
