package com.elverel.domain.content;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.user.IAuthenticatedUser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IKeychainService extends com.elverel.domain.keychain.IKeychainService {

    /**
     * Tells whether a resourceId or sourceId argument refers to a workbook or a datasource.
     */
    enum ResourceType { WORKBOOK, DATASOURCE }

    /**
     * Checks {@code connectionAttributes} against their associated keychain attributes.
     * This may modify {@code connectionAttributes}.
     *
     * @param user                 The user performing the check
     * @param connectionAttributes Map of connection attributes
     * @return True when this method had to add or modify an attribute.
     * @throws PermissionDeniedException
     */
    public boolean checkManagedConnection(
            final IAuthenticatedUser user,
            final Map<String, String> connectionAttributes)
            throws PermissionDeniedException, ResourceNotFoundException;

    /**
     * Takes only the user and no site id, so the user alone determines which site's entries are
     * deleted.
     */
    void deleteAllUserKeychainEntriesForSite(IAuthenticatedUser user) throws PermissionDeniedException;

    /**
     * Deletes keychain entries for the given user.
     *
     * @param activeUser the user owning this operation
     */
    void deleteByUser(IAuthenticatedUser activeUser, int userId);

    /**
     * Retrieves paged OAuth keychain entries.
     *
     * @param activeUser user making the api call
     * @param filterParams The FilterParams describing the search filter on collection of keychain entries.
     * @param pagingParams The PagingParams containing the pagination constraints
     * @return paged list of OAuth keychain entries
     */
    PageOfItems<IKeychainEntry> getOAuthKeychainEntries(IAuthenticatedUser activeUser, FilterParams filterParams, PagingParams pagingParams);

    /**
     * Deletes the OAuth keychain with the given id.
     *
     * @param activeUser user making the api call
     * @param keychainId id of the keychain to be deleted
     */
    void deleteOAuthKeychainEntry(IAuthenticatedUser activeUser, int keychainId);

    /**
     * Tests the OAuth keychain entry with the given id.
     */
    boolean testOAuthKeychainEntry(IAuthenticatedUser user, int keychainId);

    /**
     * Checks if Google OAuth is enabled
     */
    boolean isOAuthGoogleEnabled();

    boolean isOAuthSalesforceEnabled();

    String createOAuthRequestUrl(String workbookContext, String username) throws IOException;

    /**
     * Records that a keychain is used by a workbook or datasource. removeKeychainUsage undoes
     * this, keyed only by source id and type, with no keychain id.
     */
    void storeKeychainUsage(IAuthenticatedUser activeUser, int keychainId, int sourceId, ResourceType resourceType);

    void removeKeychainUsage(IAuthenticatedUser activeUser, int sourceId, ResourceType resourceType);

    /**
     * Turns the OAuth callback state string back into a key-value map. Throws IOException if this
     * fails.
     */
    Map<String, String> extractOAuthCallbackState(String state) throws IOException;

    /**
     * Returns a boxed Integer, so callers must handle null before unboxing.
     */
    Integer addOAuthKeychainEntry(IAuthenticatedUser user, String refreshToken, String errorType, String errorDescription) throws IOException;

    /**
     * Returns a boolean that callers should check to learn whether an association was made.
     */
    boolean automaticallyAssociateKeychainWithResource(IAuthenticatedUser user, int resourceId, ResourceType resourceType, List<String> managedKeychainAttributeNames);

    IKeychainEntry getAssociatedKeychainEntryForResource(IAuthenticatedUser user, int resourceId, ResourceType resourceType);
}
