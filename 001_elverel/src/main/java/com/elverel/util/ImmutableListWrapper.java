/*
 * Base for list-backed value types, with a self-typed builder. A subclass builder passes its
 * wrapper's constructor as the factory and collects items with add. Build then hands the finished
 * ImmutableList to that factory.
 */
package com.elverel.util;

import com.google.common.collect.ImmutableList;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Base of value types that hold an immutable list of items.
 */
public abstract class ImmutableListWrapper<E> {

    protected final ImmutableList<E> m_items;

    protected ImmutableListWrapper(ImmutableList<E> items) {
        m_items = items;
    }

    public int size() {
        return m_items.size();
    }

    public Stream<E> stream() {
        return m_items.stream();
    }

    public abstract static class Builder<W extends ImmutableListWrapper<E>, B extends Builder<W, B, E>, E> {

        private final Function<ImmutableList<E>, W> m_factory;
        private final ImmutableList.Builder<E> m_builder;

        /**
         * expectedSize only presizes the builder; adding more items than that still works.
         */
        protected Builder(Function<ImmutableList<E>, W> factory, int expectedSize) {
            m_factory = factory;
            m_builder = ImmutableList.builderWithExpectedSize(expectedSize);
        }

        /**
         * The cast holds only when B is the concrete builder's own type, which lets chained add
         * calls keep returning the subclass.
         */
        @SuppressWarnings("unchecked")
        public B add(E item) {
            m_builder.add(item);
            return (B) this;
        }

        public W build() {
            return m_factory.apply(m_builder.build());
        }
    }
}
