package com.elverel.domain.search;

/**
 * A tracker for a long run of changes: it sends the pending index updates when closed.
 */
public interface IBulkIndexingPendingItemsTracker extends IPendingItemsTracker, AutoCloseable {

    @Override
    void close();
}
