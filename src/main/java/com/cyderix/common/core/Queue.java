/*
 * Declares queue methods for adding, inspecting and removing elements on top of Collection, with
 * no implementations.
 */
package com.cyderix.common.core;

import java.util.Collection;

public interface Queue<E> extends Collection<E> {
    public abstract boolean add(E e);
    public abstract E element();
    public abstract boolean offer(E e);
    public abstract E peek();
    public abstract E poll();
    public abstract E remove();
}
