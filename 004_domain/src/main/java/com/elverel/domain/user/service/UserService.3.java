package com.elverel.domain.user.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.aspects.RequestMetrics;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.LdapSearchException;
import com.elverel.domain.user.DomainImpl;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IdentityUtils;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Qualifier(value = "NonMock")
@RequestMetrics
public class UserService implements IUserService
{
    private Logger m_logger = LoggerFactory.getLogger(UserService.class);
        
    private final IUserDao m_userDao;

    private final ILdapSearchService m_ldapSearchService;

    private final IDomainDao m_domainDao;

    private final IDomainService m_domainService;

    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final UserActionPermissionHelper m_permissionHelper;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;

    @Autowired
    private ISystemUserService m_systemUserService;

    private Cache<Integer, IUser> m_siteIdToGuestUsers;

    // helper for Active Directory username / domain resolution.
    private static final class UsernameDomainPair
    {
        private String m_username;
        private IDomain m_domain;

        UsernameDomainPair(String username, IDomain domain)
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
     * Gets a page of users corresponding to the given {@code groupId}.Result set is empty if there are no users in the 
     * group corresponding to  {@code groupId} that are visible to {@code authenticatedUser}.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public PageOfItems<IUser> getVisibleUsersByGroupId(IAuthenticatedUser authenticatedUser, Integer groupId, PagingParams pagingParams)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        // The permission check runs before any DAO access, so a denied caller triggers no query.
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);
        PageOfItems<User> users = m_userDao.getUsersByGroupId(2, groupId, pagingParams);
        ArrayList<IUser> listOfIUsers = Lists.newArrayListWithExpectedSize(users.getItemCount());
        for (User user : users)
        {
             listOfIUsers.add(UserImpl.getIUser(user));
        }
        PageOfItems<IUser> page = new PageOfItems<IUser>(listOfIUsers, users.getItemCount());
        
           
        return page;
    }

    public List<Integer> getVisibleUserIdsByGroups(IAuthenticatedUser authenticatedUser, List<Integer> groupIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);
        // Guests are rejected here even after the general query-permission check has passed.
        if (authenticatedUser.isGuest()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "User cannot be a guest and get user ids for groups.");
        }
        // Hidden system user ids are passed to the DAO so they are left out of the returned ids.
        Collection<Integer> hiddenSystemUsers = m_systemUserService.getHiddenUserIds();
        return m_userDao.getVisibleUserIdsByGroupIds(groupIds, hiddenSystemUsers);
    }

    /**
     * Resolve UserIdentity from their given name.
     *
     * @param name  A UserIdentity as specified by the UI, typically in the format user@domain.  If only user is provided, the default domain is used.
     */
    @Override
    public UserIdentity resolveUserIdentity(IAuthenticatedUser authenticatedUser, String name) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);
        UsernameDomainPair usernameDomainPair = resolveUsernameAndDomainInternal(name);
        // The domain can be null, either from a failed split or from a default domain that is not
        // stored; the identity then carries a null domain name.
        String domainName = usernameDomainPair.getDomain() == null ? null : usernameDomainPair.getDomain().getName();

        return new UserIdentity("", domainName, usernameDomainPair.getUsername());
    }

    /**
     * Resolve and get multiple IUsers in the given site.
     */
    public List<IUser> resolveAndGetUserIdentities(IAuthenticatedUser authenticatedUser, Collection<String> names, int siteId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);

        List<User> users = new ArrayList<>();
        // With external site lookup the names go to the DAO as given, with no domain resolution;
        // otherwise each name is split and resolved to a domain first.
        if (m_authenticationConfigService.isSiteLookupExternal())
        {
            users = m_userDao.findBySiteIdAndNames(siteId, names);
        }
        else {
            users = resolveUsernameAndDomain(siteId, names);
        }

        List<IUser> iUsers = Lists.newArrayListWithExpectedSize(users.size());
        for (User user : users)
        {
            iUsers.add(UserImpl.getIUser(user));
        }

        return iUsers;
    }

    /**
     * Resolve and get multiple IUsers for Desktop client, always resolving the domain of each name.
     */
    public List<IUser> resolveAndGetUserIdentitiesForDesktopClient(IAuthenticatedUser authenticatedUser, Collection<String> names, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);

        // Unlike resolveAndGetUserIdentities, this always resolves domains and ignores the
        // external site lookup setting.
        List<User> users = resolveUsernameAndDomain(siteId, names);

        List<IUser> iUsers = Lists.newArrayListWithExpectedSize(users.size());
        for (User user : users)
        {
            iUsers.add(UserImpl.getIUser(user));
        }

        return iUsers;
    }

    private List<User> resolveUsernameAndDomain(int siteId, Collection<String> names)
    {
        List<User> users = new ArrayList<>();
        // Names are grouped by domain id so the DAO is queried once per distinct domain rather
        // than once per name, and the set drops repeated usernames. For example, "a@x", "b@x" and
        // "a@x" give one query for domain x with {a, b}. Result order follows hash-map iteration,
        // not input order.
        Map<Integer, Set<String>> domainToNames = Maps.newHashMap();

        for(String n : names)
        {
            UsernameDomainPair usernameDomainPair = resolveUsernameAndDomainInternal(n);

            //Update all usernames in this domain.

            if (domainToNames.containsKey(usernameDomainPair.getDomain().getId()))
            {
                domainToNames.get(usernameDomainPair.getDomain().getId()).add(usernameDomainPair.getUsername());
            }
            else {
                domainToNames.put(usernameDomainPair.getDomain().getId(), Sets.newHashSet(usernameDomainPair.getUsername()));
            }
        }

        for (Integer domainId : domainToNames.keySet())
        {
            users.addAll(m_userDao.findByNamesAndDomainId(domainToNames.get(domainId), domainId, siteId));
        }

        return users;
    }

    private UsernameDomainPair resolveUsernameAndDomainInternal(String name)
    {
        //Check if we have a user@domain format for the username
        UserIdentity userIdentity = splitADUsernameAndDomain(name);
        String username = userIdentity.getUserName();
        String domainName = userIdentity.getDomain();
        // If the split leaves either part null, no domain lookup is made and the pair carries a
        // null domain.
        if (username == null || domainName == null)
        {
            return  new UsernameDomainPair(username, null);
        }

        return resolveUsernameAndDomainImpl(domainName, name, username);
    }

    private UsernameDomainPair resolveUsernameAndDomainImpl(String domainName, String name, String username)
    {
        String retDomain = domainName;
        String retUsername = username;

        // The full name is tried before the short name, so a value that matches one domain's name
        // and another's short name resolves to the full-name match.
        Domain domain = m_domainDao.findByName(retDomain);
        if (domain == null)
        {
            // check to see if a short name was specified.
            domain = m_domainDao.findByShortName(retDomain);
        }

        IDomain iDomain = null;

        if (domain == null && m_authenticationConfigService.isActiveDirectoryAuth() && !retDomain.equalsIgnoreCase(m_authenticationConfigService.getDefaultDomainName()))
        {
            // need to test resolution.
            ILdapUser ldapUser = null;

            try
            {
                // The directory is searched with the full name as given, not the split username. A
                // failed search counts as no match, so the domain is not created and the name
                // falls through to the default-domain branch below.
                ldapUser = m_ldapSearchService.findUser(name);
            }
            catch (LdapSearchException le)
            {
                /* just return ldapUser as null */
            }

            // if resolution succeeds then we need to create the domain on-the-fly.
            if (ldapUser != null)
            {
                // add the domain as a formal domain.
                iDomain = m_domainService.createDomain(retDomain);
                // A domain is created only after the directory returns a user for the qualified
                // name, so an unknown domain in input never adds a domain on its own.
                m_logger.info("A new domain was added: " + retDomain);
            }
        }

        // When neither the stored domains nor the directory supply a domain, the whole input
        // string becomes the username under the default domain. For example, "bob@corp" with no
        // stored "corp" domain and no directory match resolves to username "bob@corp" in the
        // default domain, keeping the unknown suffix.
        if (iDomain == null && domain == null)
        {
            // Tableau username that's not domain-qualified. Such users are under the default domain.
            retDomain = m_authenticationConfigService.getDefaultDomainName();
            // turn username into what the full user-id would look like.
            retUsername = name;

            // get the domain.
            domain = m_domainDao.findByName(retDomain);
        }

        // A domain just created from the directory takes precedence over the stored lookup.
        // iDomain can still be null here when even the default domain is not stored.
        if (iDomain == null)
        {
            // set the domain. If both iDomain and domain are null we'll return null.
            iDomain = domain == null ? null : DomainImpl.getIDomain(domain);
        }

        return new UsernameDomainPair(retUsername, iDomain);
    }

    /**
     * Splits the given username into simple username and the domain, using the default domain
     * if no domain is specified.
     */
    private UserIdentity splitADUsernameAndDomain(String username)
    {
        return IdentityUtils.splitUsernameDomainString(username, m_authenticationConfigService.getDefaultDomainName());
    }


    /**
     * byte array to lowercase hex string.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null)
        {
            return null;
        }

        final String hexArray = "0123456789abcdef";
        StringBuilder bldr = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            bldr.append(hexArray.charAt((b & 0xF0) >> 4)).append(hexArray.charAt((b & 0x0F)));
        }

        return bldr.toString();
    }


    /**
     * Get the guest user for the given site.
     *
     * @param siteId              Site id indicating the site for which the user should be returned.
     * @return the guest user
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUser getGuestUser(Integer siteId) {
        return getGuestUserHelper(siteId);
    }

    /**
     * Get the guest user for the given site.
     * 
     * @param siteNamespace unique name of a site.
     * @return the guest user
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUser getGuestUser(String siteNamespace)
    {
        return getGuestUserHelper(siteNamespace);
    }

    private <K> IUser getGuestUserHelper(Integer key) {
        if(key != null) {
            try {
                // The guest user is cached per site id. On a miss, the DAO read runs as a
                // cross-site query so that a caller on a different site can still load it. A null
                // key returns null without touching the cache.
                return m_siteIdToGuestUsers.get(key, () -> m_crossSiteQueryHandler.makeCrossSiteQueryThrowsException("Guest user can be retrieved by system admins that are on a different site",
                                                                                                                              () -> UserImpl.getIUser(m_userDao.getGuestUser(key))
                                                                                                                ));
            } catch (ExecutionException e) {
                // A checked failure inside the loader surfaces as ExecutionException and is
                // rethrown as a runtime status error, with the cause kept.
                throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(1910893131),
                                                                       TableauErrorSource.NeedsClassification,
                                                                       TableauStatusCode.UNKNOWN), e);
            } catch (CacheLoader.InvalidCacheLoadException e) {
                // Guava rejects a loader that yields null, so a site without a guest user maps to
                // null here. Nothing is cached in that case, and the next call loads again.
                return null;
            } catch (Exception e) {
                // Any other failure from the cache or loader is logged at trace level, and the
                // method returns null.
                m_logger.trace("getGuestUserHelper failed for unknown reasons", e);
            }
        }
        return null;
    }

    /**
     * Gets the user for a given id.
     *
     * @param id userid
     * @return IUser instance
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    private IUser getUserForId(Integer id)
    {
        User user = m_userDao.getUserById(id);

        return UserImpl.getIUser(user);
    }

    /**
     * Gets the user for a given id.
     *
     *
     * @param authenticatedUser   Calling user.
     * @param userId       The id of the user to look up.
     * @return IUser instance
     */
    @Override
    public IUser getUserForId(IAuthenticatedUser authenticatedUser, Integer userId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        try {
            // Only a visibility denial is rewrapped, with a fixed message and status and the
            // original kept as cause. Lookup failures propagate unchanged.
            m_permissionHelper.verifyCanQueryGivenSiteUser(authenticatedUser, userId);
            IUser user = getUserForId(userId);
            return user;
        } catch (QueryUserDeniedBecauseOfLimitedUserVisibilityException ex) {
            throw new QueryUserDeniedBecauseOfLimitedUserVisibilityException("Failed to verify Query given site User",
                    new ServerStatusInfo(new TableauErrorCode(675134738),
                                         TableauErrorSource.System,
                                         TableauStatusCode.INTERNAL), ex);
        }
    }

    /**
     * Gets a collection of users for the given IDs.
     *
     * @param authenticatedUser   calling user.
     * @param userIds             a list of user ID.
     * @return the users
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Collection<IUser> getUsersForIds(IAuthenticatedUser authenticatedUser, Collection<Integer> userIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);

        // Ids without a stored user do not appear in the result. Order and duplicates follow what
        // the DAO returns.
        Collection<User> users = m_userDao.getUsersForIds(userIds);

        ArrayList<IUser> listOfIUsers = Lists.newArrayListWithExpectedSize(users.size());
        for (User user : users)
        {
            listOfIUsers.add(UserImpl.getIUser(user));
        }

        return listOfIUsers;
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Map<Integer, IUser> getUsersForIdsMap(IAuthenticatedUser authenticatedUser, Collection<Integer> userIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);

        Collection<User> users = m_userDao.getUsersForIds(userIds);

        Map<Integer, IUser> userMap = Maps.newHashMap();
        for (User user : users) {
            // Keyed by user id, so a user returned twice keeps one entry, and ids with no user
            // have no key.
            userMap.put(user.getId(), UserImpl.getIUser(user));
        }
        return userMap;
    }

    /**
     * Gets the user for a given luid and site id. This returns null if no matching user is found.
     *
     *
     * @param authenticatedUser The calling user.
     * @param luid          The luid of the user to look up.
     * @param siteId            The id of the site the user belongs to.
     * @return IUser instance
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUser getUserForLuid(IAuthenticatedUser authenticatedUser, String luid, int siteId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);

        User user = m_userDao.getUserByLuid(luid, siteId);

        // No match for the luid within the site returns null rather than throwing.
        return user != null ? UserImpl.getIUser(user) : null;
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<IUser> getUsersForLuids(IAuthenticatedUser authenticatedUser, List<String> luids)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);
        List<User> users = m_userDao.getUsersForLuids(luids);

        ArrayList<IUser> listOfIUsers = Lists.newArrayListWithExpectedSize(users.size());
        for (User user : users) {
            listOfIUsers.add(UserImpl.getIUser(user));
        }

        return listOfIUsers;
    }



    /**
     * Gets the user for a given luid.
     *
     * @param authenticatedUser calling user with query permission
     * @param luid user's luid
     * @return the specified user instance
     * @throws QueryUserDeniedBecauseOfLimitedUserVisibilityException if user does not have permission
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUser getUserForLuid(IAuthenticatedUser authenticatedUser, String luid) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);
        User user = m_userDao.getUserByLuid(luid);

        // This lookup has no site filter. A missing luid yields null.
        return user != null ? UserImpl.getIUser(user) : null;
    }

}
