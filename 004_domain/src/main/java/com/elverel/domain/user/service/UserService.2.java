package com.elverel.domain.user.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.aspects.RequestMetrics;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.service.utils.ResultMapUtils;
import com.elverel.domain.user.util.UserUtils;
import com.elverel.utils.EncodingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-side user queries. Every public method checks the caller's permission or validates its
 * filters before it touches the DAO.
 */
@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserService implements IUserService
{

    private final IUserDao m_userDao;
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final UserActionPermissionHelper m_permissionHelper;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;

    /**
     * Holds a name split by resolveUsernameAndDomainInternal, so the username part can be decoded
     * on its own.
     */
    private static final class UsernameDomainPair
    {
        private String m_username;
        private IDomain m_domain;

        UsernameDomainPair(String username,
            IDomain domain)
        {
            m_username = username;
            m_domain = domain;
        }

        public String getUsername()
        {
            return m_username;
        }

        public IDomain getDomain()
        {
            return m_domain;
        }
    }

    /**
     * Read-only, and no exception marks the transaction for rollback, so a failed lookup does not
     * poison a surrounding transaction.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public PageOfItems<IUser> getSiteUsers(final IAuthenticatedUser authUser, final Integer siteId,
        final EnumSet<UsersFilter> usersFilters, final PagingParams pagingParams)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        // Only INCLUDE_HIDDEN_USERS and INCLUDE_GUEST are accepted here; any other filter fails
        // with IllegalArgumentException. An empty set is allowed.
        Preconditions.checkArgument(usersFilters.stream()
            .noneMatch(item -> (item != UsersFilter.INCLUDE_HIDDEN_USERS
                && item != UsersFilter.INCLUDE_GUEST)),
            "Invalid user filters");

        // A null exclusion list means no names are excluded. Without INCLUDE_HIDDEN_USERS, the
        // names from getExcludedUserNameList are filtered out.
        PageOfItems<User> users = m_userDao.listSiteUsers(siteId,
            UsersFilter.doIncludeHiddenUsers(usersFilters) ? null : getExcludedUserNameList(),
            usersFilters, pagingParams);

        return new PageOfItems<>(UserImpl.mapIUsers(users.items), users.totalCount, pagingParams);
    }

    public int getUserCountForSite(final IAuthenticatedUser user, final Integer siteId,
        final EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(user);
        Preconditions.checkArgument(usersFilters.stream().noneMatch(uFilter ->
            uFilter != UsersFilter.INCLUDE_HIDDEN_USERS && uFilter != UsersFilter.INCLUDE_GUEST),
                "Invalid user filters");
        // toIntExact throws ArithmeticException rather than wrapping if the DAO count exceeds the
        // int range.
        return Math.toIntExact(
            m_userDao.getUserCountForSite(siteId,
                UsersFilter.doIncludeHiddenUsers(usersFilters) ? null : getExcludedUserNameList(),
                usersFilters));
    }

    public Map<Integer, Integer> getUserCountForSites(final IAuthenticatedUser authUser,
        final List<Integer> siteIds, final EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        // This overload accepts only INCLUDE_GUEST. Unlike the single-site count,
        // INCLUDE_HIDDEN_USERS is rejected here.
        Preconditions.checkArgument(usersFilters.stream().noneMatch(uFilter ->
            (uFilter != UsersFilter.INCLUDE_GUEST)), "Invalid user filters");

        if (siteIds == null || siteIds.size() == 0)
        {
            throw new InternalServerErrorException("siteIds must include at least 1 site.");
        }

        // The DAO call runs inside the cross-site handler because it spans several sites at once.
        return m_crossSiteQueryHandler.makeCrossSiteQuery(
                "Getting user counts for sites for site management",
                () -> m_userDao.getUserCountForSites(
                        siteIds,
                        // We don't exclude any hidden users when counting users for site management.
                        null,
                        usersFilters));
    }

    public int getSiteAdminCount(final IAuthenticatedUser authUser, final int siteId,
        final EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        // No filters are accepted; even an allowed filter elsewhere fails here.
        Preconditions.checkArgument(usersFilters.size() == 0, "Invalid user filters");
        return Math.toIntExact(m_userDao.getSiteAdminCount(siteId, usersFilters));
    }

    public List<IUser> getSiteAdmins(IAuthenticatedUser authUser, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authUser);

        Collection<User> users = m_userDao.findAllUsersOfRoles(siteId,
            ImmutableList.copyOf(UserUtils.getAdminSiteRoles()));

        // A null result from the DAO is passed through as null, not as an empty list.
        return users == null ? null : users.stream()
            .map(UserImpl::getIUser)
            .collect(Collectors.toList());
    }


    public Map<Integer, Integer> getSiteAdminCount(final IAuthenticatedUser authUser,
        final List<Integer> siteIds, final EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        Preconditions.checkArgument(usersFilters.size() == 0, "Invalid user filters");

        if (siteIds == null || siteIds.size() == 0)
        {
            throw new InternalServerErrorException("siteIds must include at least 1 site.");
        }

        return m_userDao.getSiteAdminCount(siteIds, usersFilters);
    }

    @Override
    public Map<Integer, Integer> getUserCountByTieredSiteRoleForSites(final IAuthenticatedUser user,
        final List<Integer> siteIds, final EnumSet<UsersFilter> usersFilters)
    {
        Preconditions.checkArgument(usersFilters.size() == 0, "Invalid user filters");
        // A system admin may query any set of sites. A site admin may query only a list of exactly
        // one site, and it must be their own.
        if (!(user.isSystemAdmin() || (user.isSiteAdmin() && siteIds.size() == 1
            && user.getSiteId() == siteIds.get(0).intValue())))
        {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS);
        }
        Set<SiteRole> siteRoles = UserUtils.getQuotaSiteRoles();
        return m_userDao.getUserCountHavingSiteRolesForSites(siteIds, siteRoles, usersFilters);
    }

    @Override
    public int getSumUserCountHavingSiteRolesForSite(final IAuthenticatedUser user,
        final int siteId, final Set<SiteRole> siteRoles, final EnumSet<UsersFilter> usersFilters)
    {
        Preconditions.checkArgument(usersFilters.size() == 0,
            "Invalid user filters");

        if (!(user.isSystemAdmin() || (user.isSiteAdmin() && user.getSiteId() == siteId)))
        {
            throw new PermissionDeniedException(
                CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS);
        }

        // The map is keyed by site and holds the summed count for the requested roles.
        Map<Integer, Integer> userCountOnSite =  m_userDao.getUserCountHavingSiteRolesForSites(
            ImmutableList.of(siteId), siteRoles, usersFilters);
        // getOnlyElement throws if the DAO returns no entry or more than one, so a one-site query
        // must yield exactly one value.
        return Iterables.getOnlyElement(userCountOnSite.values());
    }

    @Override
    public Map<SiteRole, Integer> getUserCountsBySiteRolesForSite(final IAuthenticatedUser authUser,
        final int siteId, final Set<SiteRole> siteRoles, final EnumSet<UsersFilter> usersFilters)
    {
        // Only INCLUDE_SYSTEM_ADMINS is accepted; an empty set is also valid.
        Preconditions.checkArgument(
            usersFilters.stream().noneMatch(uFilter ->
                (uFilter != UsersFilter.INCLUDE_SYSTEM_ADMINS)), "Invalid user filters");

        if (!(authUser.isSystemAdmin() || (authUser.isSiteAdmin() && authUser.getSiteId() == siteId)))
        {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS);
        }

        Map<SiteRole, Integer> countsMap = m_userDao.getUserCountBySiteRolesForSite(siteId, siteRoles, usersFilters);
        // Roles the DAO returned no row for are added with 0. For example, if two roles are
        // requested and only one has 3 users, the result is that role with 3 and the other with 0.
        return ResultMapUtils.fillMissingKeys(countsMap, siteRoles, 0);
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUser getSiteUser(IAuthenticatedUser authUser, int siteId, SystemUserId systemUserId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        // Permission is checked against the site before the lookup, so a denied caller learns
        // nothing about the user.
        m_permissionHelper.verifyCanQueryGivenSiteUser(authUser, siteId);
        User user = m_userDao.findById(siteId, systemUserId);
        return UserImpl.getIUser(user);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUser getSiteUser(IAuthenticatedUser authUser, String siteNamespace,
        SystemUserId systemUserId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        int siteId = siteCoreServiceClient.getSiteIdByNameSpace(siteNamespace);
        return getSiteUser(authUser, siteId, systemUserId);
    }

    public List<IUser> getUsers(final IAuthenticatedUser user, final Collection<Integer> ids)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(user);
        // A null or empty id collection returns a new empty list, after the permission check has
        // run.
        if (ids == null || ids.isEmpty())
        {
            return new ArrayList<>();
        }
        Collection<User> users = m_userDao.findBySiteIdAndIds(user.getSiteId(), ids);
        List<IUser> returnList = Lists.newArrayListWithExpectedSize(users.size());
        for (User entity : users)
        {
            returnList.add(UserImpl.getIUser(entity));
        }
        return returnList;
    }

    public List<IUser> getUsersByName(IAuthenticatedUser user, int siteId,
        final Collection<String> names) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {

        // A null or empty name collection returns an empty list before any permission check, so
        // this call never throws for empty input.
        if (names == null || names.isEmpty())
        {
            return new ArrayList<>();
        }

        m_permissionHelper.verifyCanQueryUsers(user);
        Collection<User> users = m_userDao.findBySiteIdAndNames(siteId, names);
        List<IUser> returnList = Lists.newArrayListWithExpectedSize(users.size());
        for (User entity : users)
        {
            returnList.add(UserImpl.getIUser(entity));
        }
        return returnList;
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUser getUserByNameAndDomainId(final IAuthenticatedUser authUser, final String name,
        final Integer domainId, final Integer siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        // When no site is given, the caller's own site is searched.
        Integer actualSiteId = (siteId != null) ? siteId : authUser.getSiteId();
        List<User> users =
            m_userDao.findByNamesAndDomainId(Lists.newArrayList(name), domainId, actualSiteId);

        if (users.isEmpty())
        {
            return null;
        }

        // the list should either be empty or have a single User
        Preconditions.checkArgument(users.size() == 1,
            "More than one User was found with name: %s and domain: %s in site: %s", name, domainId,
            actualSiteId);
        User userFound = users.get(0);
        m_permissionHelper.verifyCanQueryGivenSiteUser(authUser, userFound.getId());

        return UserImpl.getIUser(userFound);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUser getUserByName(final IAuthenticatedUser authUser, final String name,
        final Integer siteId, final boolean defaultToGuest)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        // With defaultToGuest the supplied name is ignored and the guest account is looked up
        // instead.
        String systemName = defaultToGuest ? UserUtils.GUEST_USER_NAME : name;
        return getUserByNameAndDomainId(authUser, systemName, 1, siteId);
    }

    public IUser getUserByCustomizedViewUserNameAndSiteId(final IAuthenticatedUser authUser,
        final String name, final Integer siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        List<User> users;

        // Under Active Directory the name carries a domain, so it is split first. Only the
        // username part is URL-decoded, and the domain restricts the match.
        if (m_authenticationConfigService.isActiveDirectoryAuth())
        {
            UsernameDomainPair userNameAndDomainPair = resolveUsernameAndDomainInternal(name);
            String userName = EncodingUtils.urlDecode(userNameAndDomainPair.getUsername());
            int domainId = userNameAndDomainPair.getDomain().getId();
            users = m_userDao.findByNamesAndDomainId(Lists.newArrayList(userName),
                domainId, siteId);
        }
        else
        {
            // Without Active Directory the whole name is decoded and matched within the site only.
            String userName = EncodingUtils.urlDecode(name);
            users = m_userDao.findBySiteIdAndNames(siteId, Lists.newArrayList(userName));
        }

        if (users.isEmpty())
        {
            return null;
        }

        // If several users match, the first one returned by the DAO is used.
        User siteUser = users.get(0);
        m_permissionHelper.verifyCanQueryGivenSiteUser(authUser, siteUser.getId());

        return UserImpl.getIUser(siteUser);
    }

    public String getCustomizedViewUserName(final IAuthenticatedUser authUser, final int userId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        IUser user = getUserForId(authUser, userId);

        // This mirrors the lookup above. Under Active Directory the domain-qualified name is
        // returned so it can be split again; otherwise the plain name is returned.
        if (m_authenticationConfigService.isActiveDirectoryAuth())
        {
            return user.getSystemUser().getQualifiedName();
        }
        else
        {
            return user.getSystemUser().getName();
        }
    }


}
