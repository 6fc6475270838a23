package com.elverel.domain.extracts;

import com.elverel.domain.extracts.storage.ExtractStorageItemSet;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.EncryptedAttribute;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The int returned by create is the operation id that every other method takes. After submission,
 * updateWithJobId links the operation to a background job. Status then moves through
 * setOperationStatus, updateOperation or cleanup. An error message is meant to accompany FAILED.
 * updateOperation and associateOperationWithExtracts accept a null extract set.
 * getExtractsUsedByOperation reports absence through an Optional. findPendingOperationByWorkbookId
 * reports it by returning null, so callers of that method must check for null. Some methods take
 * the authenticated user and others only ids. The user-scoped lookups, findByIdAndUser,
 * findPendingOperationByWorkbookId and findExtractDraftForUser, take a user id, while findById
 * does not. Pick the lookup that matches whether access must be tied to a user. Session and
 * workbook ids may be null at creation. setWorkbookId can attach a workbook later.
 */
public interface IExtractOperationService {

	/**
	 * Creates a new extract operation.
	 * @param sessionId the session id (may be null)
	 * @param user the authenticated user
	 * @param workbookId the id of the workbook (may by null)
	 * @param documentDataId the document data id
	 * @param operationData the operation data
	 * @param embeddedAndAssetKey the key used to encrypt embedded and asset data (or {@code null} if there is no embedded or asset data)
	 * @param extracts extracts used by the operation
	 * @return the new operation id
	 */
	int create(String sessionId, IAuthenticatedUser user, Integer workbookId, String documentDataId,
			OperationData operationData, EncryptedAttribute embeddedAndAssetKey,
			ExtractStorageItemSet extracts);

	/**
	 * Updates the operation with the job id.
	 * @param operationId the operation id
	 * @param jobId the job id
	 * @param documentDataId the document data id created by the job (if any, may be {@code null})
	 */
	void updateWithJobId(int operationId, int jobId, UUID documentDataId);

	/**
	 * Updates an operation.
	 * @param user the authenticated user
	 * @param operationId the operation id
	 * @param status the new status of the operation
	 * @param extracts the extracts used by the operation (may be {@code null})
	 * @param errorMessage the error message if the status is {@link IExtractOperation.Status#FAILED}
	 * @param operationData the operation data
	 */
	void updateOperation(IAuthenticatedUser user, int operationId, IExtractOperation.Status status, @Nullable ExtractStorageItemSet extracts,
			String errorMessage, OperationData operationData);

	/**
	 * Updates the operation with a document data id.
	 *
	 * @param user the user that initiated this call
	 * @param operationId the operation id
	 * @param documentDataId the document data id
	 */
	void updateOperationDataId(IAuthenticatedUser user, int operationId, String documentDataId);

	/**
	 * Update operation data.
	 * @param operationId the operation id
	 * @param operationData the associated operation data
	 */
	void updateOperationData(int operationId, OperationData operationData);

	/**
	 * Fetches the data for the given operation.
	 * @param operationId the operation id
	 * @return the operation
	 */
	IExtractOperation findById(int operationId);

	/**
	 * Fetches the data for the given operation and user.
	 * @param operationId the operation id
	 * @param userId the user id
	 * @return the operation
	 */
	IExtractOperation findByIdAndUser(int operationId, int userId);

	/**
	 * Updates an operation's status.
	 * @param operationId the operation id
	 * @param status the new status
	 */
	void setOperationStatus(int operationId, IExtractOperation.Status status);

	/**
	 * Updates an operation's status.
	 * @param operationId the operation id
	 * @param status the new status
	 * @param errorMessage an error message for the status to save
	 */
	void setOperationStatus(int operationId, IExtractOperation.Status status, String errorMessage);

	/**
	 * Cleans up an operation.
	 * @param operationId the operation id
	 * @param status the new status
	 */
	void cleanup(int operationId, IExtractOperation.Status status);

	/**
	 * Cleans up an operation.
	 * @param operationId the operation id
	 * @param status the new status
	 * @param errorMessage an error message for the status to save
	 *
	 */
	void cleanup(int operationId, IExtractOperation.Status status, String errorMessage);

	/**
	 * Deletes inactive extract operations for a site.
	 * @param siteId deletes extract operations for this site
	 */
	void deleteInactiveExtractOperations(int siteId);

	/**
	 * Deletes an operation.
	 * @param operationId the operation id
	 */
	void deleteById(int operationId);

	/**
	 * Gets the SOS ids of reduced workbooks.
	 * @return list of SOS ids
	 */
	List<String> getReducedWorkbookSosIds();

	/**
	 * Walks through the workbook ids and returns the associated ids for failure handling.
	 * @param workbookIds - input workbookIds
	 * @return the associated ids
	 */
	Set<Integer> findAssociatedWorkbookIdsForFailure(Collection<Integer> workbookIds);

	/**
	 * Returns any pending extract operations for the given workbook
	 * @param workbookId the workbook id
	 * @param userId the user id
	 * @return the pending operation (null if there is none)
	 */
	IExtractOperation findPendingOperationByWorkbookId(int workbookId, int userId);

	/**
	 * Retrieves an extract operation for a specific session and user
	 * 
	 * @param userId the id of the user associated with the operation
	 * @param siteId the id of the site associated with the operation
	 * @param sessionId a session id associated with the operation
	 * @return an operation for the session or user
	 */
	IExtractOperation findExtractDraftForUser(int userId, int siteId, String sessionId);

	/**
	 * Update the workbook id on the operation.
	 * @param operationId the operation id
	 * @param workbookId the workbook id
	 */
	void setWorkbookId(int operationId, int workbookId);

	/**
	 * Deletes any old extract operation data for which you no longer have extracts.
	 * @param siteId the site id
	 * @param workbookId the workbook id
	 */
	void cleanGarbage(int siteId, int workbookId);

	/**
	 * Gets the set of extracts used by this operation.
	 * @param operationId the operation id
	 * @return the set of extracts
	 */
	Optional<ExtractStorageItemSet> getExtractsUsedByOperation(int operationId);

	/**
	 * Associates the operation with the specified extracts.
	 * @param user the user
	 * @param operationId the operation id
	 * @param extracts the set of extracts
	 */
	void associateOperationWithExtracts(IAuthenticatedUser user, int operationId, @Nullable ExtractStorageItemSet extracts);

	/**
	 * Sets the extract id.
	 * @param operationId the operation id
	 * @param extractId id of the extract
	 */
	void setExtractId(int operationId, int extractId);
}
