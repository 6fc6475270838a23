package com.elverel.domain.user.service;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.aspects.RequestMetrics;
import com.elverel.core.util.ApplicationContextHolder;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.LastEntityCursor;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.PagingParamsWithFields;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.SiteNotFoundException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.group.SpecializedGroup;
import com.elverel.domain.group.dao.IGroupDao;
import com.elverel.domain.group.entity.Group;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.ISearchService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IPrincipalName;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserSearchResult;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.entity.UserPrincipalNameSearchResult;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.util.UserUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserService implements IUserService {
	private Logger m_logger = LoggerFactory.getLogger(UserService.class);

	private final IUserDao m_userDao;
	private final IAppConfig m_app;
	private final UserActionPermissionHelper m_permissionHelper;
	private final ISiteSettingsService m_siteSettingsService;
	private final IFeatureActivationService m_featureActivationService;
	private final ICrossSiteQueryHandler m_crossSiteQueryHandler;

	@Autowired
	private ISystemUserService m_systemUserService;

	// Fill the paging params cursor values from the corresponding properties of IUserSearchResult.
	private PagingParamsWithFields mapPagingParamsFields(PagingParamsWithFields pagingParams,
			IUserSearchResult lastEntity) {
		// Each cursor takes its value from the last row of the page. A field not listed here keeps
		// its value unchanged. The passed object is modified and returned.
		for (int i = 0; i < pagingParams.lastEntityCursor.size(); i++) {
			LastEntityCursor cursor = pagingParams.lastEntityCursor.get(i);

			// lastEntityCursor.field param property values match IUserSearchResult property names in most cases
			// So, matching the name does not entail any property value transformations
			if (cursor.field.equals("siteRole")) {
				// Map siteRole(SOLR) to getSiteRole.
				pagingParams.lastEntityCursor.get(i).value = lastEntity.getSiteRole();
			} else if (cursor.field.equals("siteRoleId")) {
				// Map siteRoleId(DB) to getSiteRoleObj.getId.
				SiteRole sr = lastEntity.getSiteRoleObj();
				pagingParams.lastEntityCursor.get(i).value = String.valueOf(sr.getId());
			} else if (cursor.field.equals("domainName")) {
				// Map domainName(SOLR) to getDomainName.
				pagingParams.lastEntityCursor.get(i).value = lastEntity.getDomainName();
			} else if (cursor.field.equals("domainId")) {
				// Map domainId(DB) to getDomainId.
				pagingParams.lastEntityCursor.get(i).value = String.valueOf(lastEntity.getDomainId());
			} else if (cursor.field.equals("displayName")) {
				// Map displayName(SOLR) to getFriendlyName.
				pagingParams.lastEntityCursor.get(i).value = lastEntity.getFriendlyName();
			} else if (cursor.field.equals("username")) {
				// Map username(SOLR) to IUserSearchResult.getSystemUserName()
				pagingParams.lastEntityCursor.get(i).value = lastEntity.getSystemUserName();
			} else if (cursor.field.equals("lastSignIn")) {
				pagingParams.lastEntityCursor.get(i).value = String.valueOf(lastEntity.getLastLoginTime());
			} else if (cursor.field.equals("id")) {
				// DB or SOLR - No change.
				pagingParams.lastEntityCursor.get(i).value = String.valueOf(lastEntity.getId());
			} else if (cursor.field.equals("suId")) {
				pagingParams.lastEntityCursor.get(i).value = String.valueOf(lastEntity.getSystemUserId());
			}
		}
		return pagingParams;
	}

	// Used to restrict the user query to return users from the calling user's site
	private FilterParams sanitizeGetUsersFilterParams(FilterParams filterParams, IAuthenticatedUser user,
			boolean includeGuestIfEnabled) {
		List<FilterClause> filterClauses;
		if ((filterParams != null) && (filterParams.clauses != null)) {
			filterClauses = filterParams.clauses;
		} else {
			filterClauses = new ArrayList<FilterClause>();
		}

		// For scoping the search to the calling user's site
		FilterClause siteIdClause = new FilterClause("siteId", FilterClause.Operator.EQUALS, Long.toString(user.getSiteId()));

		// The duplicate checks rely on FilterClause equality. When the caller passed clauses, that
		// same list receives the added clauses.
		if (!filterClauses.contains(siteIdClause)) {
			filterClauses.add(siteIdClause);
		}

		if (!includeGuestIfEnabled) {
			FilterClause excludeGuestClause = new FilterClause("siteRole", FilterClause.Operator.NOT_EQUALS, SiteRole.GUEST.getStrIdentifier());
			FilterClause convertedExcludeGuestClause = new FilterClause("siteRoleId", FilterClause.Operator.NOT_EQUALS, String.valueOf(SiteRole.GUEST.getId()));
			// Either form of guest exclusion already present counts, so a caller's siteRoleId
			// clause is not paired with a second siteRole clause.
			if (!filterClauses.contains(excludeGuestClause) && !filterClauses.contains(convertedExcludeGuestClause)) {
				filterClauses.add(excludeGuestClause);
			}
		}

		List<SystemUserId> excludedSystemUserIds = getExcludedUserNameList();

		// The NOT_IN clause is added only when there are ids to exclude, so the filter never
		// carries an empty list.
		if (excludedSystemUserIds.size() > 0) {
			FilterClause excludedUserNameList = new FilterClause("systemUserId", FilterClause.Operator.NOT_IN,
					SystemUserId.unsafeToInt(excludedSystemUserIds).stream().map(id -> id.toString()).collect(Collectors.toList()));
			if (!filterClauses.contains(excludedUserNameList)) {
				filterClauses.add(excludedUserNameList);
			}
		}

		return new FilterParams(true, filterClauses);
	}

	public PageOfItems<IPrincipalName> getUserNames(IAuthenticatedUser user, FilterParams filterParams,
			List<SortOrderClause> sortOrderClauses, PagingParams pagingParams) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
		PageOfItems<IPrincipalName> searchResult;

		m_permissionHelper.verifyCanQueryUsers(user);
		// With the flag off, names come from the search service and the filter is passed
		// unsanitized. With it on, they come from the database with the site, guest and
		// excluded-user clauses enforced.
		if (!m_featureActivationService.isFeatureActive("UserSOLRMigration")) {
			ISearchService searchService = ApplicationContextHolder.getBean(ISearchService.class);
			searchResult = searchService.getUserNames(user, filterParams, sortOrderClauses, pagingParams);
		} else {
			if (pagingParams == null) {
				// With no paging given, the first page is used, sized by configuration.
				int pageSize = m_app.getInt("vizportal.max_names_only_page_size");
				pagingParams = new PagingParams(0, pageSize);
			}
			List<IPrincipalName> userNames = new ArrayList<>();
			FilterParams sanitizedFilterParams = sanitizeGetUsersFilterParams(filterParams, user,
					m_siteSettingsService.isGuestEnabledOnSite(user.getSiteId()));

			// Fetch the page of users matching the sanitized filter
			try {
				List<User> entities = m_userDao.getUsersByParams(sanitizedFilterParams, pagingParams, sortOrderClauses, false);
				for (User entity : entities) {
					userNames.add(new UserPrincipalNameSearchResult(entity));
				}
			} catch (SiteNotFoundException ex) {
				m_logger.info(ex.getMessage());
			}
			int numbers = Math.toIntExact(m_userDao.getUsersCountByFilterParam(sanitizedFilterParams, false));
			// More pages exist when the total exceeds the end of this page. For example, with 120
			// matches, startIndex 0 and maxItems 100, the flag is true; with exactly 100 matches
			// it is false. Math.toIntExact throws ArithmeticException if the count exceeds the int
			// range.
			searchResult = new PageOfItems<>(userNames, numbers, numbers > (pagingParams.startIndex + pagingParams.maxItems));
		}
		return searchResult;
	}

	public int getAllUsersCount(IAuthenticatedUser user, EnumSet<UsersFilter> usersFilters) {
		// Only an empty filter set is accepted. This is checked before the permission check, so a
		// bad argument is reported even to non-admins.
		Preconditions.checkArgument(usersFilters.size() == 0, "Invalid user filters");

		if (!user.isSystemAdmin()) {
			throw new PermissionDeniedException(
					CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
					"Calling user does not have permissions for this method.");
		}

		return Math.toIntExact(m_userDao.getAllUsersCount(usersFilters));
	}

	public List<Integer> getExistingUserIds(IAuthenticatedUser user, List<Integer> userIds)
			throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
		// allMatch is true for an empty list, so an empty request, or one naming only the caller,
		// returns the input unchanged with no permission check and no query.
		if (userIds.stream().allMatch(id -> id.equals(user.getUserId()))) {
			return userIds;
		}

		m_permissionHelper.verifyCanQueryUsers(user);
		List<Integer> result;
		if (userIds.size() == 0) {
			result = new ArrayList<>();
		} else {
			// Only ids belonging to the caller's site come back; other ids are dropped silently.
			result = m_userDao.findUserIdsBySiteIdAndIds(user.getSiteId(), userIds);
		}
		return result;
	}

	public List<Integer> getSiteUserIdsForSystemUserIds(IAuthenticatedUser user,
			Collection<SystemUserId> systemUserIds, SystemUserId startId, int maxItems) {
		if (!user.isSystemAdmin() && !user.isSiteAdmin()) {
			throw new PermissionDeniedException(
					CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
					"Calling user does not have permissions for this method.");
		}

		List<Integer> userIds = new ArrayList<>();
		// An empty input returns an empty list without touching the DAO.
		if (!systemUserIds.isEmpty()) {
			// System admins are filtered out of the paged result.
			List<User> entities = m_userDao.findPagedBySystemUserId(systemUserIds, startId, maxItems, IUserDao.SystemAdminAutoFilter.EXCLUDE);
			for (User entity : entities) {
				userIds.add(entity.getId());
			}
		}

		return userIds;
	}

	public List<Integer> getSiteIdsForLicensedUser(IAuthenticatedUser user) {
		// Lists the sites where this system user holds one of the quota site roles.
		SystemUserId systemUserId = user.getUser().getSystemUser().getSystemUserId();
		return m_userDao.findSiteIdsByLicensedSystemUserId(systemUserId, UserUtils.getQuotaSiteRoles());
	}

	@Override
	public List<IUser> getSiteUsersByRoleAndAge(IAuthenticatedUser authUser, SiteRole role, int minAgeInDays)
											throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
		m_permissionHelper.verifyCanQueryUsers(authUser);
		// Arguments are validated only after the caller is allowed to query users.
		Preconditions.checkArgument(minAgeInDays > 0);
		Preconditions.checkArgument(role != null);

		List<User> entities = m_userDao.findBySiteRoleAndAge(role, minAgeInDays);
		List<IUser> resultingUsers = Lists.newArrayListWithExpectedSize(entities.size());
		for (User user : entities) {
			resultingUsers.add(UserImpl.getIUser(user));
		}

		return resultingUsers;
	}

	/**
	 * Gets IUsers for the provided system user ids.
	 *
	 * @param user indicates the User calling this method
	 * @param systemUserIds indicates the system user ids to get site users
	 * @return A list of IUsers for the provide system user ids.
	 * @throws com.elverel.domain.exceptions.PermissionDeniedException
	 *         If the calling user is not a system admin
	 * @throws NotFoundException when there is a system user id not found
	 */
	@Override
	public List<IUser> getUsersForSystemUserIds(IAuthenticatedUser user, Collection<SystemUserId> systemUserIds) {
		if (!user.isSystemAdmin()) {
			throw new PermissionDeniedException(
					CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
					"Calling user must be a system admin");
		}

		Preconditions.checkArgument(systemUserIds != null, "systemUserIds cannot be null");
		// The limit is checked before duplicates are collapsed, so repeated ids count toward the
		// 500.
		Preconditions.checkArgument(systemUserIds.size() <= 500, "systemUserIds exceeded the size limit of 500");
		if (systemUserIds.isEmpty()) {
			return new ArrayList<>();
		}

		// Hidden system users are excluded from the lookup.
		Set<SystemUserId> hiddenIds = Sets.newHashSet(m_systemUserService.getHiddenUserIds());
		Set<SystemUserId> systemUserIdSet = Sets.newHashSet(systemUserIds);
		// Sets.difference is a live view over both sets and is not copied.
		Set<SystemUserId> systemUserIdsExcludingHiddenIds = Sets.difference(systemUserIdSet, hiddenIds);

		// ensure system users are valid
		Collection<ISystemUser> systemUsersExcludingHidden = m_systemUserService
				.getSystemUsersForIds(user, systemUserIdsExcludingHiddenIds);

		Set<SystemUserId> retrievedSystemUserIdSet = Sets.newHashSetWithExpectedSize(systemUserIds.size());
		for (ISystemUser systemUser : systemUsersExcludingHidden) {
			retrievedSystemUserIdSet.add(systemUser.getSystemUserId());
		}
		// A requested id that is hidden was removed before the lookup, so it stays in this
		// difference and is reported as not found, the same as an id that does not exist.
		Set<SystemUserId> notFoundSystemUserIds = Sets.difference(systemUserIdSet, retrievedSystemUserIdSet);
		if (!notFoundSystemUserIds.isEmpty()) {
			throw new NotFoundException(CommonErrorCode.SYSTEM_USER_NOT_FOUND,
					"System user id(s) not found: " + notFoundSystemUserIds);
		}

		// Matching users can sit on any site, so the lookup runs as a cross-site query.
		// Integer.MAX_VALUE as the page size returns every match in one call.
		List<User> entities = m_crossSiteQueryHandler.makeCrossSiteQuery("Getting all users for a system user",
				() -> {
					return m_userDao.findPagedBySystemUserId(
							systemUserIdsExcludingHiddenIds,
							SystemUserId.MINUS_ONE,
							Integer.MAX_VALUE,
							IUserDao.SystemAdminAutoFilter.EXCLUDE);
				}
		);
		List<IUser> resultingUsers = Lists.newArrayListWithExpectedSize(entities.size());
		for (User entity : entities) {
			resultingUsers.add(UserImpl.getIUser(entity));
		}
			return resultingUsers;
	}

	@Override
	public void verifyUserIds(IAuthenticatedUser user, Collection<Integer> userIds)
			throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
		m_permissionHelper.verifyCanQueryUsers(user);
		
		List<Integer> filteredUserIdsInSite = m_userDao.findUserIdsBySiteIdAndIds(user.getSiteId(), userIds);
		// A count shortfall means some requested ids are not on the caller's site. Those ids are
		// named in the exception.
		if(filteredUserIdsInSite.size() < userIds.size()) {
			Set<Integer> missingIds = Sets.newHashSet(userIds);
			for (Integer userId : filteredUserIdsInSite) {
				missingIds.remove(userId);
			}
			
			throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND,
					"The following user ids could not be found " + missingIds);
		}
	}

	@Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
	public void ensureSiteMembership(IAuthenticatedUser user) {
		// Checks the caller's own system user against the caller's current site.
		ensureSiteMembership(user.getUser().getSystemUser().getSystemUserId(), user.getSiteId());
	}

	@Override
	@Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
	public void ensureSiteMembership(SystemUserId systemUserId, int siteId) {
		// INCLUDE lets a system admin pass the membership check on any site where the lookup finds
		// them.
		User user = m_userDao.findByUsernameAndSiteId(systemUserId, siteId, IUserDao.SystemAdminAutoFilter.INCLUDE);
		if (user == null) {
			throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND,
					"The system user id " + systemUserId + " could not be found in site " + siteId);
		}
	}

	@Transactional
	private void ensureUserIsMemberOfAllUsersGroup(IPendingItemsTracker pendingItemsTracker, User user,
			int siteId) {
		IGroupDao groupDao = ApplicationContextHolder.getBean(IGroupDao.class);
		IUserDao userDao = ApplicationContextHolder.getBean(IUserDao.class);

		Group allUsersGroup = groupDao.getSpecializedGroup(SpecializedGroup.ALL_USERS, siteId);
		// A site without an All Users group is left untouched.
		if (allUsersGroup != null) {
			Set<Integer> allUsersGroupMemberIds = Sets.newHashSet(user.getId());
			if (pendingItemsTracker != null) {
				// The group is queued on the tracker even when the user is already a member.
				pendingItemsTracker.addPendingGroup(allUsersGroup, null);
			}
			Set<Integer> existingMemberIds = Sets.newHashSet(allUsersGroup.getMemberUserIds());
			// The user is added and audited only when not already a member, so repeated calls
			// write no duplicate audit entries.
			if (!existingMemberIds.contains(user.getId())) {
				userDao.addUserToGroupsAndAudit(allUsersGroupMemberIds, allUsersGroup.getId(), siteId,
						String.format("Added user (%s,%s) to specialized group id (%s)",
								user.getSystemUser().getSystemUserId(), user.getId(), allUsersGroup.getId()));
			}
		}
	}
}
