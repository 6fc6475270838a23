/*
 * Reads and updates identity migration conflict rows through JPA. It uses
 * FilterSortPageQueryBuilder for filtered, sorted and paged lists and counts, and hand-written
 * JPQL for totals and bulk changes. discardIdentity serves as the acknowledged flag: acknowledging
 * sets it true, reevaluating sets it false, and the unresolved and acknowledged totals split on
 * it. Retrying deletes rows outright instead of flagging them.
 */
package com.elverel.domain.user.auth.identity.dao;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.common.jpa.FieldInfo;
import com.elverel.domain.common.jpa.FilterSortPageQueryBuilder;
import com.elverel.domain.common.jpa.IFieldMapper;
import com.elverel.domain.user.auth.IdentityMigrationFailureType;
import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflict;
import com.elverel.domain.user.entity.SystemUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class SystemUserIdentityMigrationConflictDaoJpa extends BaseDaoJpa<SystemUserIdentityMigrationConflict>
		implements ISystemUserIdentityMigrationConflictDao {
	
	/**
	 * Translates API field names used in filters and sorts into JPQL paths and Java types.
	 * failureType uses IdentityMigrationFailureType::valueOf to turn a filter string into the
	 * enum, and name points at the joined SystemUser. Names not in the map yield null.
	 */
	private static class IdentityMigrationConflictFieldMapper implements IFieldMapper {
		private static final Map<String, FieldInfo> MAP = Map.of(
			"id", new FieldInfo("systemUserMigrationConflict.id", Integer.class),
			"discardIdentity",
			new FieldInfo("systemUserMigrationConflict.discardIdentity", Boolean.class),
			"failureType", new FieldInfo(
				"systemUserMigrationConflict.failureType",
				IdentityMigrationFailureType.class,
				IdentityMigrationFailureType::valueOf),
			"name",
			new FieldInfo("systemUser.name", String.class)
		);

		@Override
		public FieldInfo convert(String apiField) {
			return MAP.get(apiField);
		}
	}

	public SystemUserIdentityMigrationConflictDaoJpa() {
		super(SystemUserIdentityMigrationConflict.class);
	}

	@Override
	public List<SystemUserIdentityMigrationConflict> findConflicts(
			FilterParams filterParams,
			List<SortOrderClause> sortOrderClauses,
			PagingParams pagingParams) {
		// Only unacknowledged conflicts unless the caller filters on discardIdentity
		if (filterParams.getEqualsValue("discardIdentity") == null) {
			// The default clause is added to the caller's own FilterParams object, so reusing that
			// instance later keeps discardIdentity = false.
			filterParams.clauses.add(new FilterClause(
				"discardIdentity",
				FilterClause.Operator.EQUALS,
				"false"));
		}

		// Joining SystemUser on systemUserID is what lets the name field, mapped to
		// systemUser.name, be matched, filtered and sorted.
		var conflicts = new FilterSortPageQueryBuilder()
				.select("systemUserMigrationConflict")
				.fromEntity(SystemUserIdentityMigrationConflict.class.getName(), "systemUserMigrationConflict")
				.withFieldMapper(new IdentityMigrationConflictFieldMapper())
				.withJoin(SystemUser.class.getName() + " systemUser ON systemUser.id = systemUserMigrationConflict.systemUserID")
				.withMatchesField("name")
				.withFiltering(filterParams)
				.withSorting(sortOrderClauses)
				.withPaging(pagingParams)
				.buildTypedQuery(SystemUserIdentityMigrationConflict.class, m_entityManager)
				.getResultList();
		return conflicts;
	}

	@Override
	public Map<IdentityMigrationFailureType, Long> calculateTotalUnresolvedConflictsCountPerFailureType() {
		final Query query = m_entityManager.createQuery(
				"SELECT failureType, COUNT(id) FROM SystemUserIdentityMigrationConflict WHERE discardIdentity is false GROUP BY failureType");
		// Failure types with no unacknowledged conflicts get no entry rather than a zero, so an
		// empty table yields an empty map. Each row is a failure type followed by its count, so a
		// row (T, 3) becomes T -> 3.
		final Map<IdentityMigrationFailureType, Long> countPerFailureType = new HashMap<>();
		@SuppressWarnings("unchecked")
		final List<Object[]> result = query.getResultList();
		for (final Object[] row : result) {
			countPerFailureType.put((IdentityMigrationFailureType) row[0], (Long) row[1]);
		}
		return countPerFailureType;
	}

	@Override
	public Long calculateTotalAcknowledgedConflicts() {
		return super.queryForCount("SELECT COUNT(id) FROM SystemUserIdentityMigrationConflict WHERE discardIdentity is true");
	}

	@Override
	public Long calculateTotalConflicts(FilterParams filterParams) {
		// Unlike findConflicts, this adds no discardIdentity clause, so acknowledged conflicts are
		// counted unless the caller filters them out.
		final Object conflictCount = new FilterSortPageQueryBuilder()
				.select("COUNT(id)")
				.fromEntity(SystemUserIdentityMigrationConflict.class.getName(), "systemUserMigrationConflict")
				.withMatchesField("name")
				.withFieldMapper(new IdentityMigrationConflictFieldMapper())
				.withFiltering(filterParams)
				.buildQuery(m_entityManager)
				.getSingleResult();
		return (Long) conflictCount;
	}
	
	@Override
	public long getTotalSystemUsersCount() {
		// Counts each system user once however many conflicts it has, acknowledged ones included,
		// so three conflicts across two users give 2.
		return super.queryForCount(
				"SELECT COUNT(Distinct c.systemUser.id) FROM SystemUserIdentityMigrationConflict as c");
	}

	@Override
	public void retryConflicts(List<Integer> ids) {
		// This bulk JPQL delete runs directly in the database and does not refresh entities
		// already loaded in the current persistence context.
		m_entityManager
		.createQuery("DELETE FROM SystemUserIdentityMigrationConflict WHERE id IN (:ids)")
		.setParameter("ids", ids)
		.executeUpdate();
	}

	@Override
	public void acknowledgeConflicts(List<Integer> ids) {
		updateDiscardIdentityStatus(ids, true);
	}

	@Override
	public void reevaluateConflicts(List<Integer> ids) {
		updateDiscardIdentityStatus(ids, false);
	}

	/**
	 * Acknowledge passes true and reevaluate passes false into this single bulk UPDATE, which,
	 * like the delete, skips entities already loaded in the persistence context.
	 */
	private void updateDiscardIdentityStatus(List<Integer> ids, boolean discardIdentity) {
		m_entityManager
				.createQuery("UPDATE SystemUserIdentityMigrationConflict SET discardIdentity = :discard WHERE id IN (:ids)")
				.setParameter("discard", discardIdentity)
				.setParameter("ids", ids)
				.executeUpdate();
	}
}
