/*
 * Stores, fetches and removes blobs keyed by a Long id.
 */
package com.elverel.model.repository.service;

import com.elverel.model.repository.RepositoryException;

import java.io.InputStream;

/**
 * Stored blobs (legacy user images), by id.
 */
public interface IRepositoryService {

    /**
     * Returns the id of the new blob, which get and delete take back.
     */
    Long insert(InputStream data, String contentType) throws RepositoryException;

    byte[] get(Long id) throws RepositoryException;

    void delete(Long id);
}
