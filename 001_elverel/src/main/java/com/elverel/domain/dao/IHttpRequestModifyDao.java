package com.elverel.domain.dao;

import java.util.List;

/**
 * Age-based lookup and removal of stored request data, keyed on a creation-time cutoff.
 */
public interface IHttpRequestModifyDao
{

    /**
     * Get all existing request ids which were created before the provided timestamp.
     *
     * @param timestamp timestamp
     * @return list of ids
     */
    List<Integer> getIdsCreatedBefore(long timestamp);

    /**
     * Delete all existing request data which were created before the provided timestamp.
     *
     * @param time timestamp
     * @return number of deleted records
     */
    int deleteIfCreatedBefore(long time);
}
