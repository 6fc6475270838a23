/*
 * Declares operations that create, look up and delete extract records, tie them to workbooks or
 * datasources, and query extracts by descriptor string, split into orphans and non-orphans.
 */
package com.elverel.domain.extracts.storage.extract;

import com.elverel.domain.content.ContentType;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;

public interface IExtractService {

    /**
     * Takes the parent resource's type and id and returns a String, unlike createExtractEntry,
     * which has no parent parameters and returns an IExtract.
     */
    String createExtractEntryForContent(IAuthenticatedUser user, String resourceName, ContentType parentResourceType,
                                                int parentResourceId, String encryptionKeyId, long size);

    List<String> dissociateExtractEntryForContent(ContentType parentResourceType, int parentResourceId);

    IExtract createExtractEntry(IAuthenticatedUser user, String resourceName, String encryptionKeyId, long size);

    IExtract getExtractForWorkbook(int workbookId);

    IExtract getExtractForDatasource(int datasourceId);

    IExtract getExtractById(int extractId);

    IOrphanedExtracts getOrphans();

    List<String> getAllNonOrphans();

    List<String> getRecentNonOrphans();

    boolean deleteIfOrphan(String descriptor);

    void deleteExtract(IExtract extract);

    List<String> getDescriptors();

    List<? extends IExtract> getExtractsByDescriptor(String descriptor);

    List<Object[]> getLinkedResourcesWithNullDescriptor();

    String extractDescriptorToPath(String descriptor);

    /**
     * Rows come back as untyped Object arrays, so callers must know each row's column order.
     */
    List<Object[]> getAllNonOrphansPagedWithSiteInfo(int pageNumber, int pageSize);

    /**
     * Groups orphans into two separate lists, shared and unshared.
     */
    interface IOrphanedExtracts {

        List<IExtract> getSharedOrphans();

        List<IExtract> getUnsharedOrphans();
    }
}
