/*
 * Callback that returns one page of items for a start ID and size.
 */
package com.elverel.domain.collections;

import java.util.List;

@FunctionalInterface
public interface IPageSupplier<T> {
    List<T> getPage(int startId, int pageSize);
}
