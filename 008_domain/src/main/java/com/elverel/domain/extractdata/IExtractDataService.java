package com.elverel.domain.extractdata;

import com.elverel.domain.extractdata.model.ExtractCommand;
import com.elverel.domain.extractdata.model.ExtractCommandStatus;
import com.elverel.domain.extractdata.model.ExtractOperation;
import com.elverel.domain.extractdata.model.ExtractableResourceType;
import com.elverel.domain.extractdata.model.TransactionLevel;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;

/**
 * Every call carries a system user id or a command handle, plus an optional authenticated user.
 * issueExtractRequest and deleteExtractByExtractId return an ExtractCommand. That same object is
 * passed back to getExtractCommandStatus. Its command id is what cancelExtractCommand expects.
 * Only PUBLISHED_CONNECTION is declared for the resource type, so the list of ids is read as
 * published connection ids. A null transaction level is allowed, so implementations must choose a
 * default instead of dereferencing it.
 */
public interface IExtractDataService
{
    /**
     * Issue an extract request for a specified resource with a specified extract operation.
     *
     * @param operation (required) The Extract Operation to perform
     * @param systemUserId (required)The ID of the system user that is running this request
     * @param extractableResourceType (required)The type of resource that can host extracts. Only the Published
     * Connection type is supported.
     * @param extractableResourceIds (required)List of published connection IDs to operate on
     * @param transactionLevel (optional)Transaction level (table or database)
     * @param user (optional)The authenticated user of this request
     * @return ExtractCommand object containing the command ID and the status of the request
     */
    ExtractCommand issueExtractRequest(ExtractOperation operation,
                                       String systemUserId,
                                       ExtractableResourceType extractableResourceType,
                                       List<String> extractableResourceIds,
                                       TransactionLevel transactionLevel,
                                       IAuthenticatedUser user);

    /**
     * Return status for a command given an ExtractCommand object.
     *
     * @param extractCommand (required)ExtractCommand obtained from the response from the initial extract request
     * @param user (optional)The authenticated user of this request
     *
     * @return ExtractCommandStatus indicating the current status of the extract command
     */
    ExtractCommandStatus getExtractCommandStatus(ExtractCommand extractCommand, IAuthenticatedUser user);

    /**
     * Try to cancel a extract command associated with systemUserId and commandId.
     *
     * @param commandId The specified extract command id to cancel
     * @param systemUserId The id of the calling system user
     * @param user (optional)The authenticated user of this request
     *
     * @return true if the command was cancelled
     */
    public boolean cancelExtractCommand(String commandId, String systemUserId, IAuthenticatedUser user);

    /**
     * Deletes an extract associated with a specific published datasource.
     *
     * @param extractId The id of the extract to be deleted
     * @param extractableResourceType The type of resource in Server hosting the extracts
     * @param systemUserId The id of the calling system user running the request
     * @param user (optional)The authenticated user of this request
     * @return The extract command issued for the deletion request
     */
    ExtractCommand deleteExtractByExtractId(String extractId,
                                            ExtractableResourceType extractableResourceType,
                                            String systemUserId,
                                            IAuthenticatedUser user);
}
