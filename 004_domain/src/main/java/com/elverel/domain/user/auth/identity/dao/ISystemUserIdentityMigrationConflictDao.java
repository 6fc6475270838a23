package com.elverel.domain.user.auth.identity.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.user.auth.IdentityMigrationFailureType;
import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflict;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A conflict row records a system user whose identity could not be created. Acknowledging sets the
 * row aside (discardIdentity true) and reevaluating brings it back. Retrying deletes the row
 * outright, so the background job is expected to try that user again and record a new conflict if
 * it fails. Unresolved counts exclude acknowledged rows, and one user may have several rows.
 */
public interface ISystemUserIdentityMigrationConflictDao extends IBaseDao<SystemUserIdentityMigrationConflict> {

	/**
	 * Retrieves a list of paged SystemUserIdentityMigrationConflicts for a given filter/sort criteria.
	 * @param filterParams the filters to apply to the query
	 * @param sortOrderClauses the sort order clauses to apply to the query
	 * @param pagingParams the paging params to apply to the query
	 * @return a list containing the results of the query
	 */
	List<SystemUserIdentityMigrationConflict> findConflicts(FilterParams filterParams,
			List<SortOrderClause> sortOrderClauses, PagingParams pagingParams);

	/**
	 * Calculates total of unresolved conflicts.
	 * @return total conflicts per failureType
	 */
	@Nonnull
	Map<IdentityMigrationFailureType, Long> calculateTotalUnresolvedConflictsCountPerFailureType();

	/**
	 * Calculates total of acknowledged conflicts.
	 * @return total count of acknowledged conflicts.
	 */
	Long calculateTotalAcknowledgedConflicts();

	/**
	 * Calculates total of all conflicts.
	 * @param filterParams filter params  
	 * @return total count of all conflicts.
	 */
	Long calculateTotalConflicts(FilterParams filterParams);

	/**
	 * Deletes a set of system identity migration conflicts. The background job will then retry this system user id and if there is an issue creating the identity, it will write a new conflict record. 
	 * @param ids The ids for the SystemUserIdentityMigrationConflicts we want to delete.
	 */
	void retryConflicts(List<Integer> ids);

	/**
	 * Marks the conflicts as acknowledged so that they're no longer included in resolvable conflict counts, nor revisited by the background job.
	 * @param ids The ids for the SystemUserIdentityMigrationConflicts to discard.
	 */
	void acknowledgeConflicts(List<Integer> ids);

	/**
	 * Marks the conflicts as unacknowledged to include them in resolvable conflict counts and to be revisited by the background job.
	 * @param ids The ids for the SystemUserIdentityMigrationConflicts to reevaluate.
	 */
	void reevaluateConflicts(List<Integer> ids);
	
	/**
	 * Get the total number of distinct system users in the conflict entity. 
	 * @return total count of system users.
	 */
	public long getTotalSystemUsersCount();
}
