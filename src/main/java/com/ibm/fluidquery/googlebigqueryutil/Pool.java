package com.ibm.fluidquery.googlebigqueryutil;

import java.util.ArrayDeque;

/**
 * Pool of reusable instances of one class: getInstance hands out a recycled instance or one made
 * by the factory, recycle takes an instance back. The pool is the context given to the factory.
 */
public class Pool<T> implements PoolContext {

    private final Class<T> type;
    private final Factory<T> factory;
    private final ArrayDeque<T> free = new ArrayDeque<T>();

    public Pool(Class<T> type, Factory<T> factory) {
        this.type = type;
        this.factory = factory;
    }

    public synchronized T getInstance() {
        T instance = free.poll();
        return instance != null ? instance : factory.create(this);
    }

    public synchronized void recycle(T instance) {
        if (instance != null)
            free.push(instance);
    }

    public Class<T> getType() {
        return type;
    }
}
