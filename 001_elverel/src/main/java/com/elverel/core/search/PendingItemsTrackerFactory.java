package com.elverel.core.search;

import com.elverel.domain.search.IBulkIndexingPendingItemsTracker;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * No search index runs with this program, so the trackers hand the collected updates to the log.
 */
@Component
public class PendingItemsTrackerFactory implements IPendingItemsTrackerFactory {

    private static final Logger s_logger = LoggerFactory.getLogger(PendingItemsTrackerFactory.class);

    @Override
    public IPendingItemsTracker getPendingItemsTracker() {
        Tracker tracker = new Tracker();
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(tracker);
        }
        return tracker;
    }

    @Override
    public IBulkIndexingPendingItemsTracker getBulkIndexingPendingItemsTracker() {
        return new Tracker();
    }

    private static final class Tracker implements IBulkIndexingPendingItemsTracker {

        private final List<String> m_pending = new ArrayList<>();

        @Override
        public synchronized void scheduleForIndexing(SearchIndexEntityType entityType,
                IPendingSearchUpdate.IndexOperation indexOperation, int id) {
            m_pending.add(indexOperation + " " + entityType + " " + id);
        }

        @Override
        public void scheduleOwnerChangeNotification(String ownerId, int objectId) {
            scheduleOwnerChangeNotification(ownerId, List.of(objectId));
        }

        @Override
        public synchronized void scheduleOwnerChangeNotification(String ownerId, List<Integer> objectIds) {
            m_pending.add("OWNER " + ownerId + " " + objectIds);
        }

        @Override
        public synchronized void sendToIndexAsync() {
            if (!m_pending.isEmpty()) {
                s_logger.info("search index updates: {}", m_pending);
                m_pending.clear();
            }
        }

        @Override
        public void afterCommit() {
            sendToIndexAsync();
        }

        @Override
        public synchronized void afterCompletion(int status) {
            m_pending.clear();
        }

        @Override
        public void close() {
            sendToIndexAsync();
        }
    }
}
