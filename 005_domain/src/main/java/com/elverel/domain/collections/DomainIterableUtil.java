package com.elverel.domain.collections;

import com.google.common.collect.Iterables;

import java.util.List;
import java.util.function.Function;

/**
 * Domain specific utility class for creating and working with collections.
 *
 */
public class DomainIterableUtil {
	public static final int DEFAULT_PAGE_SIZE = 100;
	
	/**
	 * Passed as the start ID for the first page. PageIterator's three-argument constructor uses
	 * the same value, -1.
	 */
	public static final int INCLUDE_ALL_IDS = -1;
	
    /**
     * Returns flattened iterable of pages provided by IPageSupplier
     *
     * @param pageSize the page size request
     * @param pageSupplier Object that supply the pages
     * @param idSelector function that select the ID field (used to correctly retrieve the pages)
     */
    public static <T> Iterable<T> newFlattenedIterable(int pageSize, IPageSupplier<T> pageSupplier, Function<T, Integer> idSelector) {
        // Use INCLUDE_ALL_IDS as a sentinel value.
        Iterable<List<T>> pages = new PageIterable<>(pageSize, INCLUDE_ALL_IDS, pageSupplier, idSelector);
        // Concatenation is lazy: pages are fetched only as the flattened iterable is walked, and
        // each new walk fetches from the supplier again.
        return Iterables.concat(pages);
    }

    /**
     * Returns flattened iterable of pages provided by IPageSupplier
     *
     * @param pageSize the page size request
     * @param startId the ID passed to the supplier for the first page
     * @param pageSupplier Object that supply the pages
     * @param idSelector function that select the ID field (used to correctly retrieve the pages)
     */
    public static <T> Iterable<T> newFlattenedIterable(int pageSize, int startId, IPageSupplier<T> pageSupplier, Function<T, Integer> idSelector) {
        // Same as the overload above, but the first getPage call receives startId instead of
        // INCLUDE_ALL_IDS.
        Iterable<List<T>> pages = new PageIterable<>(pageSize, startId, pageSupplier, idSelector);
        return Iterables.concat(pages);
    }

    /**
     * Returns iterable of pages provided by IPageSupplier
     *
     * @param pageSize the page size request
     * @param pageSupplier Object that supply the pages
     * @param idSelector function that select the ID field (used to correctly retrieve the pages)
     */
    public static <T> Iterable<List<T>> newPageIterable(int pageSize, IPageSupplier<T> pageSupplier, Function<T, Integer> idSelector) {
        // Unlike the flattened forms, callers see page boundaries; each inner list is exactly what
        // the supplier returned.
        return new PageIterable<>(pageSize, INCLUDE_ALL_IDS, pageSupplier, idSelector);
    }
}
