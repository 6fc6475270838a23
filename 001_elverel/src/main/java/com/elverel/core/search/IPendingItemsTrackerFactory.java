package com.elverel.core.search;

import com.elverel.domain.search.IBulkIndexingPendingItemsTracker;
import com.elverel.domain.search.IPendingItemsTracker;

public interface IPendingItemsTrackerFactory {

    /**
     * A tracker that sends its updates when the current transaction commits (at once when there
     * is none to wait for, on sendToIndexAsync).
     */
    IPendingItemsTracker getPendingItemsTracker();

    IBulkIndexingPendingItemsTracker getBulkIndexingPendingItemsTracker();
}
