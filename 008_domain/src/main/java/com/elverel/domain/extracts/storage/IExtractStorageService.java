package com.elverel.domain.extracts.storage;

import com.elverel.domain.content.ContentType;
import com.elverel.domain.user.IAuthenticatedUser;

import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Service for associating extracts with content and looking them up.
 */
public interface IExtractStorageService {

    /**
     * Gets a collection of storage items from which a content item's extracts may be queried.
     *
     * @return a collection of storage items for extracts associated with the content point, or
     *         {@link Optional#empty()} if none could be fetched
     */
    Optional<ExtractStorageItemSet> getExtractsForContent(ContentType contentType, int contentId);

    /**
     * Gets a locator identifying a content item's associated storage items from which extracts may be queried.
     *
     * @return an extract locator identifying the content point's extracts, or {@link Optional#empty()} if none could
     *         be fetched
     */
    Optional<ExtractLocator> getExtractLocatorForContent(ContentType contentType, int contentId);

    /**
     * Associates some extracts with a content point.
     *
     * @param extractSize The size of the extract
     */
    void associateExtractsWithContent(IAuthenticatedUser user, ContentType contentType, int contentId, ExtractLocator locator, String sessionId, long extractSize);

    /**
     * Dissociates any extracts currently associated with a content's point.
     *
     * @return the locator that was dissociated (if any)
     */
    Optional<ExtractLocator> dissociateExtracts(ContentType contentType, int contentId);

    /**
     * @return true if and only if there are a non-zero number of extracts associated with the given content point
     */
    boolean hasAssociatedExtracts(ContentType contentType, int contentId);

    /**
     * Gets the size of an extract at the given pointer.
     */
    @Deprecated
    long slowlyGetExtractSize(ExtractPointer extract);

    /**
     * Publishes the given file as a new storage item of the given type.
     *
     * @return the new storage item
     */
    IExtractStorageItem publishFile(int siteId, ExtractStorageItemType type, Path file, @Nullable Path auxiliaryFile);

    /**
     * Returns the mapping as a String for the given site and extract set.
     */
    String getSerializedExtractPathMapping(int siteId, ExtractStorageItemSet extracts);

     /**
      * Takes the workbook by luid string together with a site id.
      */
     void mapExtractPathsForWorkbook(String workbookLuid, int siteId);
     /**
      * Takes the data source by luid string together with a site id.
      */
     void mapExtractPathsForDatasource(String datasourceLuid, int siteId);
     void mapExtractPaths(String sessionId, ExtractStorageItemSet extracts);
     /**
      * Overloads mapExtractPaths by second parameter type, so a bare null argument there is
      * ambiguous and needs a cast.
      */
     void mapExtractPaths(String sessionId, ExtractLocator locator);

     /**
      * contentId is a String here, while the other content methods take an int id.
      */
     void updateExtractAndSession(IAuthenticatedUser user, ExtractLocator extractLocator, String contentId, long bytes, String workerName, IExtractSession.SessionType sessionType);

     void deleteItemIfUnused(IExtractStorageItem item);

    @CheckForNull
    String getFileLocation(ExtractPointer oldExtract);
}
