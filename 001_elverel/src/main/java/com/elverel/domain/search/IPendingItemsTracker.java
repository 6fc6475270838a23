package com.elverel.domain.search;

import java.util.List;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * This class is meant to be linked in the same transaction as the creation or update of an item and listens for
 * an event that denotes that the operation has been committed to the database. When committed, it will signal to
 * the index that the item changed and needs to be updated/reindexed.
 */
public interface IPendingItemsTracker extends TransactionSynchronization {

    /**
     * The index has to be updated to reflect the new, updated or deleted object.
     */
    void sendToIndexAsync();

    /**
     * Request the index to be updated based on the change in the object with the given id.
     *
     * @param entityType The type of object
     * @param indexOperation The operation to be performed on the index
     * @param id the database's id of the entity
     */
    void scheduleForIndexing(SearchIndexEntityType entityType, IPendingSearchUpdate.IndexOperation indexOperation,
            int id);

    /**
     * Adds a call to notify the index that ownership of an object has changed.
     *
     * @param ownerId the id of the new owner.
     * @param objectId the id of the object whose ownership has been changed.
     */
    void scheduleOwnerChangeNotification(String ownerId, int objectId);

    /**
     * Adds a call to notify the index that ownership of a list of objects has changed.
     *
     * @param ownerId the id of the new owner.
     * @param objectIds the ids of the objects whose ownership has been changed.
     */
    void scheduleOwnerChangeNotification(String ownerId, List<Integer> objectIds);

}
