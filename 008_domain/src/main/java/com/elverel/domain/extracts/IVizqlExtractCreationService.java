package com.elverel.domain.extracts;

import com.elverel.domain.backgroundjobs.IBackgroundJob;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.EncryptedAttribute;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Service for creating extracts in the vizql context.
 */
public interface IVizqlExtractCreationService
{
    /**
     * Information about a newly triggered extract creation.
     */
    interface ITriggerCreationResult
    {
        /**
         * @return the backgroundJob id
         */
        int getBackgroundJobId();

        /**
         * @return the id of the extract operation.
         */
        int getExtractOperationId();

        /**
         * @return the luid of the extract operation
         */
        UUID getExtractOperationLuid();
    }

    /**
     * Trigger extracts generation for a workbook that is opened as a draft.
     * @param sessionId the draft session ID
     * @param user the user that initiated this request
     * @param workbookId target workbook
     * @param documentDataId document id of the draft workbook
     * @param embeddedAndAssetKey the key used to encrypt embedded and asset data (or {@code null} if there is no embedded or asset data)
     * @param dataSourceIdForExtract the datasource for which to generate extracts
     * @param asBackground set to 'true' if you want the background worker to do it.
     */
    ITriggerCreationResult triggerExtractCreation(String sessionId, IAuthenticatedUser user, Integer workbookId,
            String documentDataId, EncryptedAttribute embeddedAndAssetKey, String dataSourceIdForExtract, Boolean asBackground);

    /**
     * Finishes the process after an extract creation job.
     *
     * @param user the user that initiated the operation
     * @param operationId the id of the extract operation
     * @param job the finished job
     * @return true if the task is no longer pending, false if it failed somehow
     */
    boolean finalizeAfterJob(IAuthenticatedUser user, int operationId, IBackgroundJob job);

    /**
     * Cancel the interactive part of the extract creation operation.
     * @param operationId the operation to cancel
     */
    void cancelInteractiveOperation(int operationId);

    /**
     * Called to move an operation to the background worker.
     *
     * @param operationId the operation to move
     * @param saveOptions what to do with the operation data.
     * @param onJobId invoked if the operation moved to the background successfully.
     * @return the status of the operation.
     */
    IExtractOperation.Status moveOperationToBackground(int operationId, OperationData.SaveOptions saveOptions, Consumer<Integer> onJobId);
}
