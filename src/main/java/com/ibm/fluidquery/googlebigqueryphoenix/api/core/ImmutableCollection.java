/*
 * Wraps another collection and forwards size, membership, iteration and array conversion to it,
 * while every method that would change the contents throws UnsupportedOperationException. The
 * wrapper keeps a reference to the delegate rather than a snapshot, so changes made through the
 * original collection show up in this view.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class ImmutableCollection<E> implements Collection<E> {
    /**
     * Set once and never replaced. The constructor does no null check, so a null delegate fails on
     * the first read.
     */
    private final Collection<E> delegate;

    public ImmutableCollection(Collection<E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return this.delegate.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return this.delegate.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        // The delegate's iterator behind an unmodifiable view, so its remove() is blocked too.
        return Collections.unmodifiableCollection(this.delegate).iterator();
    }

    @Override
    public Object[] toArray() {
        return this.delegate.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return this.delegate.toArray(a);
    }

    /**
     * The mutators throw whatever the argument, even an add of an element already present or a
     * removeAll of an empty collection.
     */
    @Override
    public boolean add(E e) {
        throw new UnsupportedOperationException("ImmutableSet.add(E e)");
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException("ImmutableSet.remove(Object o)");
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return this.delegate.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException("ImmutableSet.addAll(Collection<? extends E> c)");
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("ImmutableSet.retainAll(Collection<?> c)");
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("ImmutableSet.removeAll(Collection<?> c)");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("ImmutableSet.clear()");
    }
}
