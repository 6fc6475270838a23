package com.elverel.domain.extracts.storage;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Destination paths are Strings in downloadExtractsFromFolder and downloadGeocodingFiles but a
 * Path in downloadFile. The javax.annotation nullness markers only document intent and are not
 * checked at runtime. uploadFile returns a name with version info, and downloadFile takes a
 * versioned file path.
 */
public interface  IHyperFileStoreUtil {
    /**
     * @param databaseName The name of the database.
     * @return The relative path to the database.
     */
    String getRelativeDatabasePath(String databaseName);

    /**
     * Moves files from the source path to the destination path.
     */
    void moveFiles(Path sourcePath, Path destinationPath);

    /**
     * Downloads the extracts of the given extracts folder to a local folder.
     *
     * @param extractsFolder Identifies the extracts folder
     * @param fsTemplate Template that identifies the file store
     * @param destinationPath The path where the extracts will be downloaded to in the local FS.
     * @param storageConfigurationVersion Version of the storage configuration
     * @param relativePaths relative Paths within the file folder
     * @return The folder where the extracts have been downloaded.
     */
    File downloadExtractsFromFolder(String extractsFolder, String fsTemplate, String destinationPath, int storageConfigurationVersion, List<String> relativePaths);

    /**
     * Downloads the individual extracts identified by the given locator.
     *
     * @param bucketName The bucket from which the extracts are downloaded
     * @param extractLocator Identifies the extracts to download
     * @return The folder where the extracts have been downloaded.
     */
    File downloadIndividualExtracts(String bucketName, ExtractLocator extractLocator);

    /**
     * Downloads the files of the given geocoding storage folder.
     * @param geocodingStorageFolder The folder that contains the geocoding data.
     * @param destinationPath The destination path to which the files are downloaded.
     * @return The path to which the files are downloaded.
     */
    File downloadGeocodingFiles(String geocodingStorageFolder, String destinationPath);

    /**
     * Uploads the given file, with an optional authentication file.
     *
     * @return String representing the file name and its version info
     */
    String uploadFile(@Nonnull String fsTemplate, @Nonnull Path filePath, @Nullable Path authfile);

    /**
     * Downloads the given versioned file to the provided folder.
     *
     * @return Path of the downloaded file.
     */
    @Nonnull
    Path downloadFile(@Nonnull String fsTemplate, @Nonnull String versionedFilePath, @Nonnull Path destinationPath, @Nonnull String hyperKeyConnectionParams);

    /**
     * Deletes files with the given relative paths.
     */
    int deleteFilesQuietly(String fsTemplate, List<String> relativePaths);
}
