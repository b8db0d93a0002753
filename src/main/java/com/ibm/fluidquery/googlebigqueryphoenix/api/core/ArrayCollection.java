/*
 * Presents a caller's array as a Collection whose size, membership tests and iteration read the
 * array directly. Reads never change the array, and every mutator throws
 * UnsupportedOperationException. The iterator walks the array by index. Both toArray forms hand
 * back separate arrays, so callers cannot write into the wrapped one through them.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only Collection view over an array.
 */
public class ArrayCollection<E> implements Collection<E>
{
    /**
     * Stored by reference, not copied, so later writes to the caller's array show up in size,
     * contains and iteration.
     */
    private final E[] items;

    public ArrayCollection(final E[] items)
    {
        this.items = items;
    }

    //region Query methods

    @Override
    public int size()
    {
        return items.length;
    }

    @Override
    public boolean isEmpty()
    {
        return items.length == 0;
    }

    @Override
    public boolean contains(Object item)
    {
        for (Object other : items)
        {
            // Null matches only a null element; otherwise the argument's equals decides, so a
            // match follows the argument's equals, not the element's.
            if (item == null && other == null || item != null && item.equals(other))
                return true;
        }
        return false;
    }

    //endregion

    //region Accessor methods
    @Override
    public Iterator<E> iterator()
    {
        return new Iterator<E>()
        {
            // Starts at -1 and is pre-incremented in next, so it always holds the index of the
            // last element returned; for two items, next gives items[0] and then items[1], after
            // which hasNext is false because 1 + 1 < 2 fails.
            private int index = -1;

            @Override
            public boolean hasNext()
            {
                return index + 1 < items.length;
            }

            @Override
            public E next()
            {
                if (hasNext())
                    return items[++index];

                throw new NoSuchElementException();
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException("remove()");
            }
        };
    }

    @Override
    public E[] toArray()
    {
        return Arrays.copyOf(items, items.length);
    }

    @Override
    public <T> T[] toArray(T[] arr)
    {
        // A too-short array is not filled; a new array of arr's runtime type is returned instead.
        if (arr.length < items.length)
            return Arrays.copyOf(items, items.length, (Class<T[]>)arr.getClass());

        System.arraycopy(items, 0, arr, 0, items.length);

        // With 3 items and arr of length 5, arr[3] becomes null to mark the end and arr[4] is left
        // untouched.
        if (arr.length > items.length)
            arr[items.length] = null;

        return arr;
    }

    //endregion

    //region Mutator methods
    @Override
    public boolean add(E e)
    {
        throw new UnsupportedOperationException("add(E)");
    }

    @Override
    public boolean remove(Object item)
    {
        throw new UnsupportedOperationException("remove(Object)");
    }

    //endregion

    //region Group methods
    @Override
    public boolean containsAll(Collection<?> col)
    {
        // An empty argument gives true, and each item costs a linear scan through contains.
        for (Object item : col)
        {
            if (!contains(item))
                return false;
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> col)
    {
        throw new UnsupportedOperationException("addAll(Collection<E>)");
    }

    @Override
    public boolean removeAll(Collection<?> col)
    {
        throw new UnsupportedOperationException("removeAll(Collection<E>)");
    }

    @Override
    public boolean retainAll(Collection<?> col)
    {
        throw new UnsupportedOperationException("retainAll(Collection<E>)");
    }

    @Override
    public void clear()
    {
        throw new UnsupportedOperationException("clear()");
    }

    //endregion
}
