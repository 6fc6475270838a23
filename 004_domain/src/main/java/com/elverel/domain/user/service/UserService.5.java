package com.elverel.domain.user.service;
import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;
import com.elverel.aspects.RequestMetrics;
import com.elverel.core.configuration.ITimeZoneService;
import com.elverel.core.configuration.TimeZoneServiceImpl;
import com.elverel.core.util.ApplicationContextHolder;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.LastEntityCursor;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PageOfItemsWithPagingParamsFields;
import com.elverel.domain.PagingParams;
import com.elverel.domain.PagingParamsWithFields;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.SiteNotFoundException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.search.ISearchService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserPref;
import com.elverel.domain.user.IUserSearchResult;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.ISiteRoleDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.entity.UserSearchResult;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.util.PagingParamFieldMapper;
import com.elverel.domain.user.util.UserUtils;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service registered under the "NonMock" qualifier. Every public method is wrapped by the
 * RequestMetrics aspect.
 */
@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserService implements IUserService {
	private Logger m_logger = LoggerFactory.getLogger(UserService.class);

	private final IUserDao m_userDao;
	private final IDomainDao m_domainDao;
	private final IAppConfig m_app;
    private final UserActionPermissionHelper m_permissionHelper;
	private final ISiteSettingsService m_siteSettingsService;
    private final IFeatureActivationService m_featureActivationService;
    private final ITimeZoneService m_timeZoneService;
    private final ISiteRoleDao m_siteRoleDao;
    
	@Override
	public String getShortDomainName(IAuthenticatedUser user) {
		return getShortDomainName(user.getUser().getSystemUser());
	}

	private String getShortDomainName(ISystemUser systemUser) {
		String userName = null;

		// If using local authentication, just strip off any domain info the user
		// might have provided. In other words, it is as if the user left off the domain.
        if (IDomain.Family.LOCAL.getStrIdentifier().equalsIgnoreCase(m_app.getString("wgserver.authenticate"))) {
			userName = systemUser.getName();
		} else {
			// If the domain field is null, the user name alone is used.
			if (systemUser.getDomain() != null) {

                // See if a domain short name exists and if so use it for the domain
                String domainName = systemUser.getDomain().getShortName();
                if (!Strings.isNullOrEmpty(domainName)) {
                    userName = domainName + "\\" + systemUser.getName();
                } else {
                    userName = systemUser.getDomain().getName() + "\\" + systemUser.getName();
                }
			} else {
				userName = systemUser.getName();
			}
		}

		return userName;
	}

	@Override
	public String getFullyQualifiedName(int userId) {
        IUser user = getUserForId(userId);

		// An unknown id is an error here, never a null result.
		if (user == null) {
			throw new TableauRuntimeException("Couldn't find user ID " + userId, new ServerStatusInfo(new TableauErrorCode(1924564805),
							TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
		}

		return getFullyQualifiedName(user.getSystemUser());
	}

	@Override
	public String getFullyQualifiedName(IAuthenticatedUser user) {
		return getFullyQualifiedName(user.getUser().getSystemUser());
	}

	private String getFullyQualifiedName(ISystemUser systemUser) {
		// A user without a domain passes a null domain name to the shared formatter.
		String domainName = systemUser.getDomain() == null ? null: systemUser.getDomain().getName();
				return constructFullyQualifiedName(domainName, systemUser.getName());
	}

	@Override
	public String constructFullyQualifiedName(String domainName, String userName) {
        return UserUtils.constructFullyQualifiedName(domainName, userName);
	}

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
	public String getLanguageForSystemUser(final SystemUserId userId) {
        return m_userDao.getPrefByUserSystemUserId(userId).getLanguageId();
    }

	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public String getLocaleForSystemUser(final SystemUserId userId) {
        return m_userDao.getPrefByUserSystemUserId(userId).getLocaleId();
    }

    @Override
    public String getLanguageForSystemUserVizql(SystemUserId userId) {
        IUserPref up = getUserPref(userId);
        // Returns null both when no preference row exists and when the row has no language set.
        return up == null || up.getLanguageId() == null ? null : up.getLanguageId();
    }

	@Override
	public String getLocaleForSystemUserVizql(SystemUserId userId) {
		IUserPref up = getUserPref(userId);
		return up == null || up.getLocaleId() == null ? null : up.getLocaleId();
	}

	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public Optional<Integer> getLocalTimeZoneOffsetForSystemUser(final SystemUserId userId) {
		String timeZoneId = m_userDao.getPrefByUserSystemUserId(userId).getTimeZoneId();
		// A null or empty zone id gives an empty Optional rather than an offset.
		return (Strings.isNullOrEmpty(timeZoneId)) ? Optional.empty() :  Optional.of(TimeZoneServiceImpl.getOffsetForTimeZone(timeZoneId));
	}

	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public Optional<String> getLocalTimeZoneNameForSystemUser(final SystemUserId userId) {
		String timeZoneId = m_userDao.getPrefByUserSystemUserId(userId).getTimeZoneId();
		return (Strings.isNullOrEmpty(timeZoneId)) ? Optional.empty() : Optional.of(timeZoneId);
	}

	@Override
	public String getUserTimeZoneId(IAuthenticatedUser authUser) {
		if (authUser != null) {
			IUser user = authUser.getUser();
			ISystemUser systemUser = user.getSystemUser();
			final Optional<String> timeZone = getLocalTimeZoneNameForSystemUser(systemUser.getSystemUserId());
			final String timeZoneId = timeZone.orElse(null);
			// The stored id must exactly match, case included, one of the JVM's
			// TimeZone.getAvailableIDs(). A missing id or any other id is logged and falls through
			// to the default.
			if (Strings.isNullOrEmpty(timeZoneId) || !Arrays.stream(TimeZone.getAvailableIDs())
					.anyMatch( (realTzId) -> realTzId.equals(timeZoneId))) {
				m_logger.warn(
						String.format("timezoneid is either null or not valid for user %d on site %s",
								user.getId(), user.getSiteId()));
			} else {
				return timeZoneId;
			}
		}

		// return default time zone id
		return  m_timeZoneService.getGUITimeZone().getID();
	}

    @Override
	public List<IUser> getUsers(final IAuthenticatedUser user, final int siteId, final int startId,  final int maxItems) {
		// Only system administrators may list users this way. Everyone else gets
		// PermissionDeniedException.
		if (user.isSystemAdmin()) {
			List<IUser> userList = new ArrayList<>();
			try {
				List<User> userSystemUsersList =
						(List<User>) m_userDao.findPaged(siteId, startId, maxItems, UsersFilter.getSingleFilterOrEmpty(m_siteSettingsService.isGuestEnabledOnSite(siteId), UsersFilter.INCLUDE_GUEST));
				for (User systemUser : userSystemUsersList) {
					userList.add(UserImpl.getIUser(systemUser));
				}
			} catch (SiteNotFoundException e) {
				// A missing site is logged and yields an empty list, not an error.
				m_logger.info(e.getMessage());
			}

			return userList;
		}

		throw new PermissionDeniedException(
				CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
				"Calling user does not have permissions for this method.");
	}

    @Override
    public PageOfItems<IUserSearchResult> getUsers(final IAuthenticatedUser user, final FilterParams filterParams,
            List<SortOrderClause> sortOrderClauses,
            PagingParams pagingParams,
            boolean includeGuestIfEnabled) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException{

        PageOfItems<IUserSearchResult> searchResult ;
        // With the UserSOLRMigration feature inactive, the search service answers the query.
        // Otherwise it is answered from the database.
        if (!m_featureActivationService.isFeatureActive("UserSOLRMigration")) {
            ISearchService searchService = ApplicationContextHolder.getBean(ISearchService.class);
            searchResult = searchService.getUsers(user, filterParams, sortOrderClauses, pagingParams, includeGuestIfEnabled);
        } else {
            boolean getUsersByGroupIds = false;
            List<IUserSearchResult> userList = new ArrayList<>();
            
            // Ensure there is a filter before going into DB layer with it
            FilterParams sanitizedFilterParams = sanitizeGetUsersFilterParams(filterParams, user, includeGuestIfEnabled);
            try {
            
                // Check whether any clause filters by group IDs
                for (int i = 0; i < sanitizedFilterParams.clauses.size(); i++) {
                    if (sanitizedFilterParams.clauses.get(i).fieldShortName != null && sanitizedFilterParams.clauses.get(i).fieldShortName.equals("groupIds")) {
                        getUsersByGroupIds = true;
                        break;
                    }
                }
                
                List<User> userSystemUsersList = (List<User>) m_userDao.getUsersByParams(sanitizedFilterParams, pagingParams, sortOrderClauses, getUsersByGroupIds);
                for (User systemUser : userSystemUsersList) {
                    userList.add(new UserSearchResult(systemUser));
                }
            } catch (SiteNotFoundException e) {
                m_logger.info(e.getMessage());
            }
        
            // This count runs outside the try block, so it still runs after a
            // SiteNotFoundException. Math.toIntExact throws ArithmeticException if the count
            // exceeds the int range.
            int numUsers = Math.toIntExact(m_userDao.getUsersCountByFilterParam(sanitizedFilterParams, getUsersByGroupIds));
            // More pages exist when the total passes the end of this page. For example, 120 users
            // with startIndex 0 and maxItems 100 gives true.
            searchResult = new PageOfItems<IUserSearchResult>(userList,
                    numUsers,
                    numUsers > pagingParams.startIndex + pagingParams.maxItems);
        }
        
        // Permission is checked after the fetch. A single-result page is checked against that
        // specific user. Empty and multi-result pages need general permission to query users.
        if ((searchResult.itemsInPage.size() == 1)) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(user, searchResult.itemsInPage.get(0).getId());
        } else {
            m_permissionHelper.verifyCanQueryUsers(user);
        }
        return searchResult;
    }

    @Override
    public PageOfItemsWithPagingParamsFields<IUserSearchResult> getUsersPagingParamsFields(final IAuthenticatedUser user, 
            final FilterParams filterParams,
            List<SortOrderClause> sortOrderClauses,
            PagingParamsWithFields pagingParams,
            boolean includeGuestIfEnabled,
            boolean getTotalCount) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {

        boolean moreItems = false;
        boolean getUsersByGroupIds = false;
        List<IUserSearchResult> userList = new ArrayList<>();
        Integer totalCount = null;

        // The returned cursor starts empty and keeps the caller's page size.
        PagingParamsWithFields pagingParamsToReturn = new PagingParamsWithFields(new ArrayList<LastEntityCursor>(), pagingParams.maxItems);

        try {
            PagingParamFieldMapper pagingFieldsMapped = new PagingParamFieldMapper(pagingParams, m_siteRoleDao, m_domainDao, filterParams);

            if (getTotalCount) {
                FilterParams sanitizedFilterParamsForTotalCount = sanitizeGetUsersFilterParams(filterParams, user, includeGuestIfEnabled);
                totalCount = Math.toIntExact(m_userDao.getUsersCountByFilterParam(sanitizedFilterParamsForTotalCount, getUsersByGroupIds));
            }

            // Upper bound on the whole page, summed over every special-case pass below.
            int originalMaxItems = pagingFieldsMapped.getPagingParams().maxItems;

            boolean keepGettingMoreEntries = true;
            // Each pass asks only for the slots still free. For example, with maxItems 50 and 30
            // users found in the first pass, the next pass requests 20.
            while (keepGettingMoreEntries) {

                // Adjust the maxItems based on how many entities we have found so far. 
                pagingFieldsMapped.getPagingParams().maxItems = originalMaxItems - userList.size();

                // Create a sanitizedFilterParams and send that into the DAO layer
                List<FilterClause> tempFilterClauses = new ArrayList<>();
                // Rebuilt every pass from the caller's clauses plus the current pass's mapped
                // wheres, so wheres from earlier passes do not pile up.
                FilterParams tempFilterParams = new FilterParams(filterParams.operatorAnd, tempFilterClauses);
                tempFilterParams.clauses.addAll(filterParams.clauses); // add all of the initial clauses
                tempFilterParams.clauses.addAll(pagingFieldsMapped.getWheres()); // add the special cases clauses that were converted in the pagingFieldsMapped

                // update our lastEntityCursor to the new clauses
                pagingParamsToReturn.lastEntityCursor.clear();
                for (SortOrderClause s : pagingFieldsMapped.getSorts()) {
                    // Cursor entries are created with the value "0". They are only replaced from
                    // the last user when the page is non-empty, so an empty page returns "0" for
                    // every sort field.
                    pagingParamsToReturn.lastEntityCursor.add(new LastEntityCursor(s.fieldShortName, "0", s.ascending));
                }

                // Ensure there is a filter before going into DB layer with it
                FilterParams sanitizedFilterParams = sanitizeGetUsersFilterParams(tempFilterParams, user, includeGuestIfEnabled);

                // Once set, the group-id flag stays true for all later passes.
                for (int i = 0; i < sanitizedFilterParams.clauses.size(); i++) {
                    if (sanitizedFilterParams.clauses.get(i).fieldShortName != null && sanitizedFilterParams.clauses.get(i).fieldShortName.equals("groupIds")) {
                        getUsersByGroupIds = true;
                        break;
                    }
                }

                List<User> userSystemUsersList = (List<User>) m_userDao.getUsersByParamsPagingParamsWithFields(sanitizedFilterParams, pagingFieldsMapped, pagingFieldsMapped.getSorts(), getUsersByGroupIds);
                for (User systemUser : userSystemUsersList) {
                    userList.add(new UserSearchResult(systemUser));
                }

                // A full page stops the loop and reports more items, even when the page ends
                // exactly on the last match. A short page moves to the next special-case
                // combination and stops when none remain.
                if (userList.size() >= originalMaxItems) {
                    keepGettingMoreEntries = false;
                    moreItems = true;
                } else {
                    // Move on to the next special-case combination, if any remains
                    keepGettingMoreEntries = pagingFieldsMapped.iterateSpecialCaseIds();
                    moreItems = false;
                }
            }
        } catch (SiteNotFoundException e) {
            m_logger.info(e.getMessage());
        }

        // The next-page cursor comes from the last user returned, so it follows the sort order of
        // the final pass.
        if (userList.size() > 0) {
            IUserSearchResult lastEntity = userList.get(userList.size()-1);
            pagingParamsToReturn = mapPagingParamsFields(pagingParamsToReturn, lastEntity);
        }

        PageOfItemsWithPagingParamsFields<IUserSearchResult> searchResult = new PageOfItemsWithPagingParamsFields<IUserSearchResult>(userList, pagingParamsToReturn, moreItems, totalCount);
        // Same permission rule as the paged search: a single result is checked per user, anything
        // else needs general query permission.
        if ((searchResult.itemsInPage.size() == 1)) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(user, searchResult.itemsInPage.get(0).getId());
        } else {
            m_permissionHelper.verifyCanQueryUsers(user);
        }
        return searchResult;
    }

}
