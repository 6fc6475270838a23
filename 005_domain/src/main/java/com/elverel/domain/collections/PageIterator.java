/*
 * Lazily fetches pages from the supplier, one per computeNext call. After each non-empty page it
 * stores the last item's ID as the next start ID, and the page's size. A page shorter than the
 * requested size ends iteration on the following call, and an empty page ends it at once.
 */
package com.elverel.domain.collections;

import com.google.common.collect.AbstractIterator;

import java.util.List;
import java.util.function.Function;

public final class PageIterator<T> extends AbstractIterator<List<T>> {

	final int m_pageSizeToGet;
	int m_startId = -1;
	int m_actualPageSize;
    final IPageSupplier<T> m_pageSupplier;
    final Function<T, Integer> m_getIdFunction;

    public PageIterator(int pageSize, IPageSupplier<T> pageSupplier, Function<T, Integer> getIdFunction) {
        this(pageSize, -1, pageSupplier, getIdFunction);
    }
    
    public PageIterator(int pageSize, int startId, IPageSupplier<T> pageSupplier, Function<T, Integer> getIdFunction) {
        m_pageSupplier = pageSupplier;
        m_pageSizeToGet = pageSize;
        m_actualPageSize = m_pageSizeToGet;
        m_getIdFunction = getIdFunction;
        m_startId = startId;
    }
    
    @Override
    protected List<T> computeNext() {
        // For example, with a requested size of 100 and a returned page of 40, that page is still
        // returned. On the next call 40 < 100, so iteration stops without asking the supplier
        // again.
        if (m_actualPageSize < m_pageSizeToGet) {
            // The actual number of items must have been less than
            // the page size so we know that must be the last page.
            return endOfData();
        }
        // Retrieve page
        List<T> page = retrievePageInternal();
        if (page == null) {
            return endOfData();
        }
        return page;
    }

    private List<T> retrievePageInternal() {
        // The supplier must return a non-null list, or isEmpty() throws.
        List<T> page = m_pageSupplier.getPage(m_startId, m_pageSizeToGet);
        if (!page.isEmpty()) {
            // Get the ID of the last item
            T item = page.get(page.size() - 1);
            m_startId = m_getIdFunction.apply(item);
            m_actualPageSize = page.size();
            return page;
        }
        return null;
    }
}
