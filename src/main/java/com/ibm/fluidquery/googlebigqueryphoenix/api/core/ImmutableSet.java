package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.util.Set;

/**
 * Read-only Set view; every mutator throws UnsupportedOperationException from the base class.
 */
public class ImmutableSet<E> extends ImmutableCollection<E> implements Set<E> {
    public ImmutableSet(Set<E> delegate) {
        super(delegate);
    }
}
