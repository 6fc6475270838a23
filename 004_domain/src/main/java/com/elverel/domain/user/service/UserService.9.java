package com.elverel.domain.user.service;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.tableau.core.config.IAppConfig;
import com.elverel.aspects.RequestMetrics;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.authorization.Cap;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.collections.PagingHelper;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.shared.SharedParameterValidator;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.utils.EncodingUtils;
import com.elverel.utils.LUIDValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserService implements IUserService {
    private final ISystemUserDao m_systemUserDao;
    private final IUserDao m_userDao;
    private final IGroupDao m_groupDao;
    private final IAppConfig m_app;
    private final UserActionPermissionHelper m_permissionHelper;
    private final ISiteService m_siteService;
    private final IPendingItemsTrackerFactory m_trackerFactory;

    @Autowired
    private IAuthorizationService m_authorizationService;
    @Autowired
    private ISystemUserService m_systemUserService;
    /**
     * Spring injects a lazy proxy, so the session service is resolved on first use.
     */
    @Lazy
    @Autowired
    private ISessionService m_sessionService;

    @Override
    public PageOfItems getSiteUsers(IAuthenticatedUser authUser, Integer siteId, EnumSet usersFilters,
                                    PagingParams pagingParams) {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        // Callers may pass only INCLUDE_GUEST. Any other filter, including INCLUDE_SYSTEM_ADMINS,
        // is rejected with IllegalArgumentException.
        Preconditions.checkArgument(usersFilters.stream().noneMatch(uFilter -> uFilter != UsersFilter.INCLUDE_GUEST),
            "Invalid user filters");
        SharedParameterValidator.setPagingParams(pagingParams, m_app.getInt("vizportal.max_page_size"));

        List excludedUsers = getExcludedUserNameList();

        // Ask for one more than we need to determine if there are more items
        boolean askedForOneMore = false;
        if (pagingParams.maxItems != null) {
            // This changes the caller's PagingParams object. The decrement after the query puts
            // the requested size back.
            pagingParams.maxItems++;
            askedForOneMore = true;
        }

        List daoUsers = m_userDao.findAll(siteId, excludedUsers, usersFilters, pagingParams);

        boolean moreItems = false;
        int count = daoUsers.size();

        // The query asked for one extra row, so a full result means another page exists. Example:
        // a caller asking for 25 gets maxItems raised to 26; 26 rows yield 25 users and moreItems
        // true, while 25 rows yield 25 users and moreItems false.
        if (askedForOneMore && count >= pagingParams.maxItems) {
            // We have more than requested, so set moreItems and drop the last one
            count--;
            moreItems = true;
        }

        // Restore paging params to original state
        pagingParams.maxItems--;

        //Transform Users
        List <IUser> users = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            users.add(UserImpl.getIUser((User)daoUsers.get(i)));
        }

        // For totalCount always include admins.
        if (!usersFilters.contains(UsersFilter.INCLUDE_SYSTEM_ADMINS)) {
            // This adds to the caller's EnumSet, so the set still holds INCLUDE_SYSTEM_ADMINS
            // after return. The page query has already run, so only the total count includes
            // system admins.
            usersFilters.add(UsersFilter.INCLUDE_SYSTEM_ADMINS);
        }

        // Math.toIntExact throws ArithmeticException when the count exceeds the int range, rather
        // than wrapping.
        int numUsers = Math.toIntExact(m_userDao.getUserCountForSite(siteId, excludedUsers, usersFilters));
        return new PageOfItems(users, numUsers, moreItems);
    }

    @Override
    public IUser getSiteUser(IAuthenticatedUser authUser, int siteId, SystemUserId systemUserId) {
        m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUserId);

        return UserImpl.getIUser(m_userDao.findBySiteId(siteId, systemUserId));
    }

    @Override
    public IUser getSiteUser(IAuthenticatedUser authUser, String siteNamespace, SystemUserId systemUserId) {
        m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUserId);

        return UserImpl.getIUser(m_userDao.findBySite(siteNamespace, systemUserId));
    }

    @Override
    public IUser getUserByNameAndDomainId(IAuthenticatedUser authUser, String name, Integer domainId, Integer siteId) {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        User user = null;

        List users = m_userDao.findByNamesAndDomainId((Lists.newArrayList(name)), domainId, siteId);
        if (!users.isEmpty()) {
            // Only the first match is used when several users share the name.
            user = (User)users.get(0);
        }

        return UserImpl.getIUser(user);
    }

    @Override
    public IUser getUserByName(IAuthenticatedUser authUser, String username, Integer siteId, boolean defaultToGuest) {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        User user = null;

        UsernameDomainPair userNameAndDomainPair = resolveUsernameAndDomainInternal(username);

        String userName = userNameAndDomainPair.getUsername();
        // Decoding happens after resolution, so the name and domain are resolved from the
        // still-encoded string.
        userName = EncodingUtils.urlDecode(userName);
        IDomain domain = userNameAndDomainPair.getDomain();
        List users = Lists.newArrayListWithCapacity(1);

        // When no name or domain is resolved, no query runs. The result is then null, or the guest
        // user when defaultToGuest is set.
        if (userName != null && domain != null ) {
            // The wgserver.login.email setting decides whether the name is matched against email
            // addresses or user names.
            if(m_app.getBool("wgserver.login.email")){
                users = m_userDao.findByEmailsAndDomainId(Lists.newArrayList(userName), domain.getId(), siteId);
            }else {
                users = m_userDao.findByNamesAndDomainId(Lists.newArrayList(userName), domain.getId(), siteId);
            }
        }

        if (!users.isEmpty()) {
            user = (User)users.get(0);
        }

        return (user == null && defaultToGuest) ? getGuestUser(siteId) : UserImpl.getIUser(user);
    }

    private static final class UsernameDomainPair {
        private String m_username;
        private IDomain m_domain;

        UsernameDomainPair(String username, IDomain domain) {
            m_username = username;
            m_domain = domain;
        }

        public String getUsername() {
            return m_username;
        }

        public IDomain getDomain() {
            return m_domain;
        }
    }

    @Override
    public PageOfItems getVisibleUsersByGroupId(IAuthenticatedUser authenticatedUser, Integer groupId, PagingParams pagingParams) {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);

        boolean canPublish = m_authorizationService.userSiteRoleAllowsCapability(authenticatedUser, Cap.publish);
        boolean isAdministrator = authenticatedUser.isSiteAdmin() || authenticatedUser.isSystemAdmin();
        // Access is granted by any one of these: publish capability, site or system admin, or
        // project leader or owner.
        if (!canPublish && !isAdministrator && !m_authorizationService.isUserProjectLeaderOrProjectOwner(authenticatedUser.getUserId())) {
            throw new PermissionDeniedException(
                CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "User must be publisher, administrator, or project leader."
            );
        }
        Group group = m_groupDao.findBySiteAndId(authenticatedUser.getSiteId(), groupId);

        if (group == null) {
            throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND, "Group " + groupId + " not found");
        }
        SharedParameterValidator.setPagingParams(pagingParams, m_app.getInt("vizportal.max_page_size"));
        Collection hiddenSystemUsers = m_systemUserService.getHiddenUserIds();
        List users = m_userDao.findVisibleUsersByGroupId(groupId, hiddenSystemUsers, pagingParams.startIndex, pagingParams.maxItems);
        int userCount = Math.toIntExact(m_userDao.getVisibleUsersCountByGroupId(groupId, hiddenSystemUsers, EnumSet.noneOf(UsersFilter.class)));

        List result = new ArrayList();
        for (User user : (List<User>) users) {
            result.add(UserImpl.getIUser(user));
        }

        PageOfItems pageOfUsers = PagingHelper.getEmptyPage();
        pageOfUsers.itemsInPage = result;
        pageOfUsers.totalCount = userCount;
        // moreItems is derived from the total count, not from an extra row. Example: startIndex 20
        // and maxItems 10 give true with 35 users and false with 25.
        pageOfUsers.moreItems = userCount >= (pagingParams.startIndex + pagingParams.maxItems);

        return pageOfUsers;
    }

    @Override
    public Collection getUsersForIds(IAuthenticatedUser user, Collection userIds) {
        m_permissionHelper.verifyCanQueryUsers(user);
        List entities = m_userDao.findByIds(userIds);
        // Guava's Lists.transform returns a lazy view, so each element is converted again on every
        // access and the view tracks the DAO list.
        return Lists.transform(entities, given -> UserImpl.getIUser((User)given));
    }

    @Override
    public Map getUsersForIdsMap(IAuthenticatedUser authUser, Collection userIds) {
        m_permissionHelper.verifyCanQueryUsers(authUser);

        // Null or empty ids return an empty map without a DAO call. Keys are user ids, and ids not
        // found on the caller's site are absent.
        if (userIds != null && !userIds.isEmpty()) {
            List daoUsers = m_userDao.findBySiteIdAndIds(authUser.getSiteId(), userIds);
            Map usersForIdsMap = new HashMap();
            for (User daoUser : (List<User>) daoUsers) {
                usersForIdsMap.put(daoUser.getId(), UserImpl.getIUser(daoUser));
            }
            return usersForIdsMap;
        } else {
            return new HashMap();
        }
    }

    @Override
    public IUser getUserForLuid(IAuthenticatedUser authUser, String luid, int siteId) {
        Objects.requireNonNull(luid, "luid must be not null");
        UUID uuid = LUIDValidator.parseLuid(luid);
        // An unparseable luid returns null without a lookup or a permission check.
        if(uuid == null){
            return null;
        }
        User user = (User) m_userDao.findBySiteIdAndLuid(siteId, uuid);
        // A found user is checked individually. When nothing is found, the general query
        // permission still applies before null is returned.
        if (user != null) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(authUser,user.getId());
        } else {
            m_permissionHelper.verifyCanQueryUsers(authUser);
        }

        return UserImpl.getIUser(user);
    }

    @Override
    public List getUsersForLuids(IAuthenticatedUser authUser, List luids) {
        if (luids == null || luids.isEmpty()){
            return new ArrayList<>();
        }

        List luidsForQuery = (List)luids.stream()
            .map(LUIDValidator::parseLuid)
            .collect(Collectors.toList());

        List users = m_userDao.findBySiteIdAndLuids(authUser.getSiteId(), luidsForQuery);
        // One user the caller may not query aborts the whole call, so no partial list is returned.
        for (User user : (List<User>) users) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(authUser, user.getId());
        }
        return (List) users.stream().map(user -> UserImpl.getIUser((User) user)).collect(Collectors.toList());
    }

    @Override
    public IUser getUserForLuid(IAuthenticatedUser authUser, String luid) {
        m_permissionHelper.verifyActorIsSystem(authUser,"Fetch user by luid without siteId");

        User user;
        // A site id of 0 sends the lookup across all sites. On the site path, UUID.fromString
        // throws IllegalArgumentException for a malformed luid.
        if (authUser.getSiteId() != 0) {
            user = (User) m_userDao.findBySiteIdAndLuid(authUser.getSiteId(), UUID.fromString(luid));
        } else {
            user = m_userDao.findByLuidUnsafe(luid);
        }

        return UserImpl.getIUser(user);
    }

    @Override
    public void unlicenseUser(int userId, IAuthenticatedUser authUser) {
        // Unlicensing is a site role change to SiteRole.UNLICENSED; the user is not removed.
        changeUserSiteRole(userId, authUser, SiteRole.UNLICENSED);
    }

    /**
     * Delete user completely from the database.
     *
     * @param userId
     * @param deleteAssets true to also schedule the user's removal from the search index.
     */
    @Override
    public void reallyActuallyDeleteUser(IAuthenticatedUser deletor, int userId, Integer newAssetsOwnerId, boolean deleteAssets) {
        // newAssetsOwnerId is not used

        if (deleteAssets) {
            // Index removal is scheduled only when deleteAssets is true, and it happens before any
            // entity is removed.
            m_trackerFactory.getPendingItemsTracker()
                .scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.DELETE, userId);
        }

        IUser user = getUserForId(userId);
        SystemUser sysUserEntity = (SystemUser) user.getSystemUser().getStructuralObject();

        // The user is detached from its SystemUser and persisted before the emptiness check. This
        // way the SystemUser is deleted only once its last user is gone, and the user row is
        // deleted last.
        sysUserEntity.getUsers().remove(user.getStructuralObject());
        m_systemUserDao.persist(sysUserEntity);

        // Remove every session of the deleted user
        m_sessionService.deleteAllSessionsForUser(deletor, userId);

        // if user is the last in his SystemUser group, remove the System User as well.
        if (sysUserEntity.getUsers().size() == 0) {
            m_systemUserDao.deleteById(sysUserEntity.getSystemUserId());
        }

        m_userDao.deleteById(userId);
    }

}
