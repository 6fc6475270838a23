package com.elverel.domain.extracts.storage;

/**
 * Every query takes a site id, so answers may differ between sites for the same call.
 */
public interface IExtractStorageConfigurationService {

    /**
     * @return true if and only if the new storage serialization model is enabled for the given site
     */
    boolean isNewStorageEnabled(int siteId);

    /**
     * @return true if and only if backup data should be saved for the given site
     */
    boolean shouldSaveBackupData(int siteId);

    /**
     * @return true if and only if the new storage serialization model migration job is enabled for the given site
     */
    boolean isNewStorageMigrationJobEnabled(int siteId);
}
