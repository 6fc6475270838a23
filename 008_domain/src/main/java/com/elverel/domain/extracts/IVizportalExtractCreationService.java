package com.elverel.domain.extracts;

import com.elverel.domain.backgroundjobs.IBackgroundJob;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;

/**
 * Service for creating extracts in vizportal.
 */
public interface IVizportalExtractCreationService
{
    /**
     * Trigger extracts generation for a single external datasource.
     * @param user the user that initiated this request
     * @param datasourceId desired extract target datasource
     * @param incremental true if incremental
     * @return backgroundJob the job associated with this process
     */
    IBackgroundJob createExtractsForDatasource(IAuthenticatedUser user, int datasourceId, Boolean incremental);

    /**
     * Create extracts for a workbook.
     * @param user the user that initiated this request
     * @param workbookId workbook id
     * @param uuids uuids
     * @param encrypt encrypt
     * @param incremental true if incremental
     * @return the background job for this workbook's extract creation.
     */
    IBackgroundJob createExtractsForWorkbook(IAuthenticatedUser user, int workbookId, List<String> uuids, boolean encrypt, Boolean incremental);

    /**
     * Create extracts for a workbook to be used by the REST API service.
     * @param user the user that initiated this request
     * @param workbookId workbook id
     * @param dataSourceIds data source ids
     * @param encrypt encrypt
     * @param incremental true if incremental
     * @return the background job for this workbook's extract creation.
     */
    IBackgroundJob createExtractsForWorkbookForRestAPI(IAuthenticatedUser user, int workbookId, List<String> dataSourceIds, boolean encrypt, Boolean incremental);
}
