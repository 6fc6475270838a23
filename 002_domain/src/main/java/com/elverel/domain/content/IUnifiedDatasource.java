package com.elverel.domain.content;

import java.util.Collection;
import java.util.Date;

/**
 * Covers published datasources and others in one type, and isPublishedDatasource tells them apart.
 * getParentId is boxed and returns null when there is no parent.
 */
public interface IUnifiedDatasource {
    int getId();

    /**
     * @return Id of the parent datasource, if any.
     */
    Integer getParentId();

    boolean isPublishedDatasource();

    int getSiteId();

    String getName();

    int getOwnerId();

    Date getCreatedAt();

    Date getUpdatedAt();

    int getProjectId();

    String getProjectName();

    String getDatasourceType();

    String getDatasourceSubType();

    String getDBName();

    String getDBClass();

    String getTablename();

    String getRepositoryUrl();

    String getRevision();

    /**
     * The size is a primitive long, so it is always present. IResourceVersion.getSize returns a
     * boxed Long instead.
     */
    long getSize();

    boolean isConnectable();

    boolean isHierarchical();

    Collection<String> getTags();

    boolean hasExtracts();

    /**
     * Pairs with getAlertCreatedAt, which gives the time the alert was created.
     */
    boolean hasAlert();

    /**
     * @return The time when the alert was created.
     */
    Date getAlertCreatedAt();

    /**
     * @return The time when the extracts were refreshed
     */
    Date getExtractsRefreshedAt();

    /**
     * @return The most recent time an incremental refresh update was performed on the extracts.
     */
    Date getExtractsIncrementedAt();

    /**
     * @return The time when any extract property was last updated.
     */
    Date getExtractsUpdatedAt();

    String getDescription();

    boolean hasIncrementalExtract();

    /**
     * The port is a boxed Integer, so callers must handle null before unboxing.
     */
    Integer getPort();

    boolean hasPassword();

    String getServer();

    String getUsername();

    /**
     * Returns the authentication type.
     */
    String getAuthenticationType();

    String getWDCChannel();
}
