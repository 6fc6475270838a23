/*
 * Reads and changes ConnectedAppsEntity rows through JPA, with every query filtered by site id and
 * single-app operations also filtered by client id. Lookups pass positional parameters to
 * BaseDaoJpa helpers. Updates and deletes run bulk JPQL on m_entityManager inside a transaction
 * that rolls back on any Exception. Clearing a secret nulls both its id and timestamp columns,
 * which is the state ConnectedApp skips as an empty slot. Guava Preconditions reject null
 * arguments with NullPointerException before any query runs.
 */
package com.elverel.domain.user.connectedapps;

import com.google.common.base.Preconditions;
import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.connectedapps.entity.ConnectedAppsEntity;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * JPA implementation of the Data Access Object which works directly with the
 * database.
 * </p>
 *
 */
@Repository
public class ConnectedAppsDaoJpa extends BaseDaoJpa<ConnectedAppsEntity> implements IConnectedAppsDao {
    /**
     * The trailing space lets WHERE clauses be appended directly, and the queries refer to the
     * entity through the alias ca.
     */
    private static final String SELECT_ENTRY_FROM_CONNECTED_APPS_ENTITY = "SELECT ca FROM ConnectedAppsEntity ca ";

    /**
     * Default constructor
     */
    protected ConnectedAppsDaoJpa() {
        super(ConnectedAppsEntity.class);
    }

    /**
     * Find a list of connected apps that are associated with a specific site.
     *
     * @param siteId
     *            the site ID
     * @return return the List of ConnectedApps entities extant in the database
     */
    @Override
    public List<ConnectedAppsEntity> findConnectedAppsBySiteId(Integer siteId) {
        // A null site id fails here with a message and never reaches the query.
        Preconditions.checkNotNull(siteId, "siteId is null");

        String query = SELECT_ENTRY_FROM_CONNECTED_APPS_ENTITY + "WHERE ca.siteId = ?1";

        return queryForMultipleResults(query, siteId);
    }

    /**
     * Find a connected app by client id.
     *
     * @param siteId
     *            the site ID
     * @param clientId
     *            The client id of the connected app.
     * @return return a connected app
     */
    @Override
    public ConnectedAppsEntity findConnectedAppByClientId(Integer siteId, UUID clientId) {
        Preconditions.checkNotNull(siteId, "siteId is null");
        Preconditions.checkNotNull(clientId, "clientId is null");

        // Site id binds to ?1 and client id to ?2, in the order they are passed below.
        String query = SELECT_ENTRY_FROM_CONNECTED_APPS_ENTITY + "WHERE ca.siteId = ?1 AND ca.clientId = ?2";

        return queryForSingleResult(query, siteId, clientId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void updateConnectedAppByClientId(Integer siteId, UUID clientId, String name, UUID projectLuid, boolean enabled) {
        Preconditions.checkNotNull(siteId, "siteId is null");
        Preconditions.checkNotNull(clientId, "clientId is null");
        Preconditions.checkNotNull(name, "name is null");
        Preconditions.checkNotNull(projectLuid, "projectLuid is null");
        Preconditions.checkNotNull(enabled, "enabled is null");

        // A bulk update goes straight to the database and does not refresh entities already loaded
        // in the persistence context. When no row matches the site and client, nothing changes and
        // no error is raised, because the affected-row count is discarded.
        m_entityManager.createQuery(" UPDATE ConnectedAppsEntity ca SET ca.name = :name," +
                " ca.projectId = :projectLuid, ca.enabled = :enabled " +
                "WHERE ca.siteId = :siteId AND ca.clientId = :clientId")
                .setParameter("name", name)
                .setParameter("projectLuid", projectLuid)
                .setParameter("enabled", enabled)
                .setParameter("siteId", siteId)
                .setParameter("clientId", clientId)
                .executeUpdate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void deleteSecret1(Integer siteId, UUID clientId, UUID secretId) {
        Preconditions.checkNotNull(siteId, "siteId is null");
        Preconditions.checkNotNull(clientId, "clientId is null");
        Preconditions.checkNotNull(secretId, "secretId is null");

        // Matching on the stored secret1Id means the slot is cleared only if it still holds the
        // given id. For example, if slot 1 holds A and B is passed, zero rows change and the call
        // returns normally.
        m_entityManager.createQuery(" UPDATE ConnectedAppsEntity ca SET ca.secret1Id = :secretId," +
                " ca.secret1CreatedAt = :createdAt " +
                "WHERE ca.siteId = :siteId AND ca.clientId = :clientId AND ca.secret1Id = :oldSecretId")
                .setParameter("secretId", null)
                .setParameter("createdAt", null)
                .setParameter("siteId", siteId)
                .setParameter("clientId", clientId)
                .setParameter("oldSecretId", secretId)
                .executeUpdate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void deleteSecret2(Integer siteId, UUID clientId, UUID secretId) {
        Preconditions.checkNotNull(siteId, "siteId is null");
        Preconditions.checkNotNull(clientId, "clientId is null");
        Preconditions.checkNotNull(secretId, "secretId is null");

        // Same id-matched clear as deleteSecret1, applied to slot 2 only. Slot 1 is untouched, so
        // ConnectedApp would afterwards list only the slot 1 secret.
        m_entityManager.createQuery(" UPDATE ConnectedAppsEntity ca SET ca.secret2Id = :secretId," +
                " ca.secret2CreatedAt = :createdAt " +
                "WHERE ca.siteId = :siteId AND ca.clientId = :clientId AND ca.secret2Id = :oldSecretId")
                .setParameter("secretId", null)
                .setParameter("createdAt", null)
                .setParameter("siteId", siteId)
                .setParameter("clientId", clientId)
                .setParameter("oldSecretId", secretId)
                .executeUpdate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void deletedByClientId(Integer siteId, UUID clientId) {
        Preconditions.checkNotNull(siteId, "siteId is null");
        Preconditions.checkNotNull(clientId, "clientId is null");

        // Pending changes are flushed before the bulk delete, which bypasses the persistence
        // context, so queued writes reach the database first instead of running after the row is
        // gone.
        m_entityManager.flush();

        // Removes every row matching both keys. No match means zero rows are deleted and no error
        // is raised.
        m_entityManager.createQuery("DELETE FROM ConnectedAppsEntity ca " +
                "WHERE ca.siteId = :siteId AND ca.clientId = :clientId")
                .setParameter("siteId", siteId)
                .setParameter("clientId", clientId)
                .executeUpdate();
    }
}
