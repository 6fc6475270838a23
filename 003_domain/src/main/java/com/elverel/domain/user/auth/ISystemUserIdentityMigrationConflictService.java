package com.elverel.domain.user.auth;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Conflicts are passed as lists of Integer ids in the batch operations and as a plain int in
 * resolveAmbiguousUserIdentityConflict. The counts are boxed Long, so the return type allows null,
 * and unboxing a null throws.
 */
public interface ISystemUserIdentityMigrationConflictService
{
    /**
     * Queues the system user identity migration background job as soon as possible.
     *
     * @param user the user that invokes the action
     */
    void runSystemUserIdentityMigrationBackgroundJobNow(IAuthenticatedUser user);

    /**
     * Filtering, sorting and paging are all applied in the one call. Several SortOrderClause
     * entries can be given.
     */
    PageOfItems<ISystemUserIdentityMigrationConflict> findConflicts(final IAuthenticatedUser user,
                                                                    final FilterParams filterParams,
                                                                    final List<SortOrderClause> sortClause,
                                                                    final PagingParams pagingParams);

    @Nonnull
    Map<IdentityMigrationFailureType, Long> calculateTotalUnresolvedConflictsCountPerFailureType(IAuthenticatedUser user);


    /**
     * Counts acknowledged conflicts for the TSM UI warning displays.
     *
     * @param user The user performing the action
     *
     * @return the number of identity migration conflicts acknowledged by tsm.
     */
    Long calculateTotalAcknowledgedConflicts(IAuthenticatedUser user);

    /**
     * Counts all users in the system for the TSM UI warning displays.
     *
     * @param user the user performing the action
     *
     * @return the total count of local users in the system.
     */
    Long calculateTotalSystemUsers(IAuthenticatedUser user);

    /**
     * Counts users with identities for the TSM UI warning displays.
     *
     * @param user The user performing the action
     *
     * @return the number of users with identities.
     */
    Long calculateTotalSystemUsersWithIdentities(IAuthenticatedUser user);

    /**
     * Counts users with conflicts for the TSM UI warning displays.
     *
     * @param user The user performing the action
     *
     * @return the total count of users with unresolved identity migration conflicts.
     */
    Long calculateTotalSystemUsersWithConflicts(IAuthenticatedUser user);

    /**
     * Marks the conflicts for reevaluation by the background job and queues the migration job.
     *
     * @param user the acting user
     *
     * @param conflictIds the conflicts to retry
     */
    void retryConflicts(IAuthenticatedUser user, List<Integer> conflictIds);

    /**
     * Marks the conflicts as acknowledged by tsm so that no alerts are generated for them.
     *
     * @param user the acting user
     *
     * @param conflictIds the conflicts to acknowledge
     */
    void acknowledgeConflicts(IAuthenticatedUser user, List<Integer> conflictIds);

    /**
     * Reevaluates the given conflicts.
     *
     * @param user the acting user
     *
     * @param conflictIds the conflicts to reevaluate
     */
    void reevaluateConflicts(IAuthenticatedUser user, List<Integer> conflictIds);

    /**
     * Resolves an ambiguous user identity conflict by applying the identity as the given user.
     *
     * @param user the acting user
     *
     * @param conflictId the ambiguous conflict to resolve
     * @param userIdToApplyAs the user to apply the identity as
     */
    void resolveAmbiguousUserIdentityConflict(IAuthenticatedUser user, int conflictId, int userIdToApplyAs);
}
