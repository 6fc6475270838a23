package com.elverel.domain.user.connectedapps;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.connectedapps.entity.ConnectedAppsEntity;

import java.util.List;
import java.util.UUID;

/**
 * <p>
 * Interface for the Data Access Object which works directly with the database.
 * </p>
 *
 */
public interface IConnectedAppsDao extends IBaseDao<ConnectedAppsEntity> {

    /**
     * Find a list of connected apps that are associated with a specific site.
     *
     * @param siteId
     *            the site ID
     * @return return the List of ConnectedApps entities extant in the database
     */
    public List<ConnectedAppsEntity> findConnectedAppsBySiteId(Integer siteId);

    /**
     * Find a connected app by client id.
     *
     * @param siteId
     *            the site ID
     * @param clientId
     *            The client id of the connected app.
     * @return return a connected app
     */
    public ConnectedAppsEntity findConnectedAppByClientId(Integer siteId, UUID clientId);

    /**
     * Update name, projectLuid, enabled state of the connected app.
     *
     * @param siteId
     *            the site ID
     * @param clientId
     *            The client id of the connected app.
     * @param name
     *            New name of the connected app.
     * @param projectLuid
     *            New projectLuid of the connected app.
     * @param enabled
     *            New enabled of the connected app.
     */
    public void updateConnectedAppByClientId(Integer siteId, UUID clientId, String name, UUID projectLuid, boolean enabled);

    /**
     * Delete the secret 1 of the connected app.
     *
     * @param siteId
     *            the site ID
     * @param clientId
     *            The client id of the connected app.
     * @param secretId
     *            The id of the secret 1.
     */
    public void deleteSecret1(Integer siteId, UUID clientId, UUID secretId);

    /**
     * Delete the secret 2 of the connected app.
     *
     * @param siteId
     *            the site ID
     * @param clientId
     *            The client id of the connected app.
     * @param secretId
     *            The id of the secret 2.
     */
    public void deleteSecret2(Integer siteId, UUID clientId, UUID secretId);

    /**
     * Delete a connected app from database by client id.
     *
     * @param siteId
     *            the site ID
     * @param clientId
     *            The client id of the connected app.
     */
    public void deletedByClientId(Integer siteId, UUID clientId);
}
