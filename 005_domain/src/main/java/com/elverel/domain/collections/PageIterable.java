/*
 * Reusable iterable of pages. Each iterator() call builds a new PageIterator from the stored page
 * size, start ID, supplier and ID function, so every pass restarts paging from the same start ID.
 */
package com.elverel.domain.collections;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public final class PageIterable<T> implements Iterable<List<T>> {
	private final int m_pageSize;
	private final IPageSupplier<T> m_supplier;
	private final Function<T, Integer> m_getIdFunction;
	private final int m_startId;
	
	public PageIterable(int pageSize, int startId, IPageSupplier<T> supplier, Function<T, Integer> getId) {
		m_pageSize = pageSize;
		m_supplier = supplier;
		m_getIdFunction = getId;
		m_startId = startId;
	}
	
	@Override
	public Iterator<List<T>> iterator() {
		return new PageIterator<>(m_pageSize, m_startId,  m_supplier, m_getIdFunction);
	}
}
