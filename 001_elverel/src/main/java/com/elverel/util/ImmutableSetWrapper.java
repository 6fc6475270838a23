/*
 * Base for set-backed value types, with a self-typed builder. A subclass builder passes its
 * wrapper's constructor as the factory and collects items with add. Build then hands the finished
 * ImmutableSet to that factory.
 */
package com.elverel.util;

import com.google.common.collect.ImmutableSet;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Base of value types that hold an immutable set of items.
 */
public abstract class ImmutableSetWrapper<E> {

    protected final ImmutableSet<E> m_items;

    protected ImmutableSetWrapper(ImmutableSet<E> items) {
        m_items = items;
    }

    public int size() {
        return m_items.size();
    }

    public Stream<E> stream() {
        return m_items.stream();
    }

    public abstract static class Builder<W extends ImmutableSetWrapper<E>, B extends Builder<W, B, E>, E> {

        private final Function<ImmutableSet<E>, W> m_factory;
        private final ImmutableSet.Builder<E> m_builder;

        protected Builder(Function<ImmutableSet<E>, W> factory, int expectedSize) {
            m_factory = factory;
            m_builder = ImmutableSet.builderWithExpectedSize(expectedSize);
        }

        @SuppressWarnings("unchecked")
        public B add(E item) {
            // ImmutableSet.Builder drops duplicates and keeps the first occurrence's position.
            // Example: adding a, b, a gives size 2.
            m_builder.add(item);
            return (B) this;
        }

        public W build() {
            // Each call builds a new wrapper from all the items added so far.
            return m_factory.apply(m_builder.build());
        }
    }
}
