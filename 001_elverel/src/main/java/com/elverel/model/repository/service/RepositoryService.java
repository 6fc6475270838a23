/*
 * Keeps blobs in repository_data through native SQL on the EntityManager of the workgroup
 * persistence unit. Insert reads the whole stream and returns the id the database generates. Get
 * fetches the bytes by id, and delete removes the row.
 */
package com.elverel.model.repository.service;

import com.elverel.model.repository.RepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Blobs in the repository_data table.
 */
@Service
public class RepositoryService implements IRepositoryService {

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    @Override
    @Transactional
    public Long insert(InputStream data, String contentType) throws RepositoryException {
        // The whole stream is read into memory before the insert, and an IOException while reading
        // becomes a RepositoryException.
        try {
            Object id = m_entityManager.createNativeQuery(
                    "INSERT INTO repository_data (content_type, data) VALUES (?1, ?2) RETURNING id")
                    .setParameter(1, contentType)
                    .setParameter(2, data.readAllBytes())
                    .getSingleResult();
            // RETURNING id yields one scalar whose Java type depends on the driver, so it is read
            // through Number.
            return ((Number) id).longValue();
        } catch (IOException e) {
            throw new RepositoryException("Could not read the data to store", e);
        }
    }

    @Override
    public byte[] get(Long id) throws RepositoryException {
        List<?> rows = m_entityManager.createNativeQuery("SELECT data FROM repository_data WHERE id = ?1")
                .setParameter(1, id)
                .getResultList();
        // A missing id is reported as a RepositoryException rather than as null.
        if (rows.isEmpty()) {
            throw new RepositoryException("No repository data with id " + id);
        }
        return (byte[]) rows.get(0);
    }

    @Override
    @Transactional
    public void delete(Long id) {
        // Deleting an id that has no row changes nothing and throws nothing.
        m_entityManager.createNativeQuery("DELETE FROM repository_data WHERE id = ?1")
                .setParameter(1, id)
                .executeUpdate();
    }
}
