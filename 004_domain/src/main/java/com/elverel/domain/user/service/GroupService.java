/*
 * Answers group queries for one site and removes users from groups. It finds groups by id, luid,
 * plain name or domain-qualified name, lists and pages groups and memberships, counts them, and
 * searches them. Most query methods first run the permission helper's verifyCanQueryUsers, while
 * admin-only methods check the caller's admin flags directly. Data is read through the group,
 * group-user and user DAOs. Each Group entity is wrapped into a GroupImpl that carries the name
 * built by constructFullyQualifiedName. The fields are injected once through the constructor and
 * never reassigned, so calls share no mutable state.
 */
package com.elverel.domain.user.service;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.util.ApplicationContextHolder;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.collections.PagingHelper;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.search.ISearchService;
import com.elverel.domain.shared.SharedParameterValidator;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupSearchResult;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.audit.IUserAuditingServiceRefactored;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IdentityUtils;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.GroupSearchResult;
import com.elverel.domain.user.entity.GroupWithUserCount;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.exceptions.errorcodes.GroupErrorCode;
import com.elverel.domain.user.service.impl.GroupImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("VizPortalGroupService")
public class GroupService implements IGroupService {
   private final IGroupDao m_groupDao;
   private final IUserDao m_userDao;
   private final IDomainService m_domainService;
   private final IAuthenticationConfigurationService m_authenticationConfigService;
   /**
    * Configuration source read for the "wgserver.authenticate" mode when building qualified names,
    * and for "vizportal.max_page_size" when paging groups for a user.
    */
   private final IAppConfig m_app;
   private final IGroupUserDao m_groupUserDao;

   private final ISiteService m_siteService;
   private final ISiteSettingsService m_siteSettingsService;
   /**
    * Supplies the two checks used here: verifyCanQueryUsers before most reads, and
    * verifyCanManageSiteUsers for groups that grant a license on login.
    */
   private final UserActionPermissionHelper m_permissionHelper;
   private final IUserAuditingServiceRefactored m_userAuditingServiceRefactored;
   /**
    * Its "GroupSOLRMigration" flag decides whether searchGroups goes through the search service or
    * straight to the group DAO.
    */
   private final IFeatureActivationService m_featureActivationService;

   @Autowired
   public GroupService(IGroupDao groupDao,
                       IUserDao userDao,
                       IDomainService domainService,
                       IAuthenticationConfigurationService authenticationConfigService,
                       ISiteSettingsService siteSettingsService,
                       IAppConfig app,
                       IGroupUserDao groupUserDao,
                       ISiteService siteService,
                       UserActionPermissionHelper permissionHelper,
                       IUserAuditingServiceRefactored userAuditingServiceRefactored,
                       IFeatureActivationService featureActivationService) {

      m_groupDao = groupDao;
      m_userDao = userDao;
      m_domainService = domainService;
      m_authenticationConfigService = authenticationConfigService;
      m_app = app;
      m_groupUserDao = groupUserDao;
      m_siteService = siteService;
      m_siteSettingsService = siteSettingsService;
      m_permissionHelper = permissionHelper;
      m_userAuditingServiceRefactored = userAuditingServiceRefactored;
      m_featureActivationService = featureActivationService;

   }

   /**
    * An unknown id gives null here, not NotFoundException, unlike lookupByName and getGroupById.
    */
   @Transactional(rollbackFor = Exception.class)
   @Override
   public IGroup findGroupById(IAuthenticatedUser user, Integer id) throws
      QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(user);
      Group grp = m_groupDao.findById(id);
      return grp == null ? null : getIGroup(grp);
   }

   /**
    * A null or empty name is rejected after the permission check. A name holding '@' or a
    * backslash is tried as domain-qualified first. Zero plain matches throws NotFoundException,
    * exactly one is returned, and more than one throws GROUP_AMBIGUOUS_NAME_SEARCH.
    */
   @Transactional(rollbackFor = Exception.class)
   @Override
   public IGroup lookupByName(IAuthenticatedUser user, String name, Integer siteId) throws
                                                                                    QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(user);
      if (null == name || name.isEmpty()) {
         throw new InvalidParameterException(GroupErrorCode.GROUP_NULL_OR_EMPTY_NAME, "Must supply a name");
      }
      // If the qualified lookup gives null, because of an unknown domain or no such group, control
      // falls through. The whole string, separator included, is then searched as a plain name. For
      // example, "sales@corp" can still match a group literally named "sales@corp".
      if (containsDomain(name)) {
         IGroup group = getEntityWithDomain(name, siteId);
         if (group != null) {
            return group;
         }
      }

      // No domain is passed, so same-named groups in different domains of the site all match.
      // "Sales" in two domains therefore lands in the ambiguous branch below.
      List<Group> iusers = m_groupDao.findAllByCaseInsensitiveName(name, siteId);
      if (iusers.size() == 0) {
         //Group not found with that case-insensitive name.
         throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND, "Group not found");
      } else if (iusers.size() == 1) {
         // A group was found.
         return getIGroup(iusers.get(0));
      } else {
         throw new InvalidParameterException(GroupErrorCode.GROUP_AMBIGUOUS_NAME_SEARCH, "Multiple matching groups found.");
      }
   }

   /**
    * An empty domain name maps to the default domain. Any other name goes through nickname
    * resolution, which may yield null; the caller skips such names. domainName must not be null,
    * since isEmpty is called on it.
    */
   private IDomain getDomain(String domainName) {
      if (domainName.isEmpty()) {
         return m_domainService.getDefaultDomain();
      }
      return m_domainService.getDomainWithNicknameResolution(domainName);
   }

   /**
    * Each full name is split with the configured default domain. The names are grouped per
    * resolved domain, so each distinct domain costs one DAO query. Names whose domain cannot be
    * resolved are dropped silently, and groups that are not found are simply absent. No error is
    * raised for either.
    */
   @Override
   public List<IGroup> resolveAndGetGroupIdentities(IAuthenticatedUser user, Collection<String> fullNames, int siteId) throws
                                                                                      QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(user);
      List<IGroup> results = new ArrayList<IGroup>();
      // Only resolved domains are cached. A domain that keeps failing is therefore looked up again
      // each time it recurs in fullNames.
      Map<String, IDomain> domainNameToDomains = new HashMap<String, IDomain>();
      Map<Integer, Set<String>> domainIdToGroupNames = new HashMap<Integer, Set<String>>();
      final String defaultDomainName = m_authenticationConfigService.getDefaultDomainName();
      for(String fullName : fullNames) {
         UserIdentity groupIdentity = IdentityUtils.splitUsernameDomainString(fullName, defaultDomainName);
         final String domainName = groupIdentity.getDomain();
         IDomain domain = domainNameToDomains.get(domainName);
         if (domain == null) {
            domain = getDomain(domainName);
            // avoid using domains we can't resolve
            if (domain == null) {
               continue;
            }
            domainNameToDomains.put(domainName, domain);
         }
         int domainId = domain.getId();
         // A set per domain id collapses repeated group names. Two spellings of a domain that
         // resolve to the same id share one set.
         if (!domainIdToGroupNames.containsKey(domainId)) {
            domainIdToGroupNames.put(domainId, new HashSet<String>());
         }
         domainIdToGroupNames.get(domainId).add(groupIdentity.getUserName());
      }
      List<Group> entities = new ArrayList<Group>();
      for (Integer domainId : domainIdToGroupNames.keySet()) {
         Set<String> groupNames = domainIdToGroupNames.get(domainId);
         if (!groupNames.isEmpty()) {
            entities.addAll(m_groupDao.findByNamesAndDomainId(groupNames, domainId, siteId));
         }
      }
      // Result order follows HashMap key iteration and DAO order, not the order of fullNames.
      for(Group entity : entities) {
         results.add(getIGroup(entity));
      }
      return results;
   }

   // A name containing an '@' or a backslash is treated as qualified with a domain.
   private boolean containsDomain(String name) {
      if (Strings.isNullOrEmpty(name)) {
         return false;
      }

      // With limit 2, split returns two parts exactly when the separator occurs at least once.
      // Leading or trailing separators still count: "sales@" gives ["sales", ""] and returns true.
      if (name.split("@", 2).length > 1) {
         return true;
      }

      // The regex "\\\\" matches a single literal backslash.
      if (name.split("\\\\", 2).length > 1) {
         return true;
      }
      return false;
   }

   IGroup getEntityWithDomain(String name, Integer siteId) {
      String groupName = name;
      String domainName = m_authenticationConfigService.getDefaultDomainName();
      // A backslash wins: domain\group, split at the first backslash. Otherwise group@domain, split at the last '@'.
      String[] splitOnBackslashes = name.split("\\\\", 2);
      // Examples: "corp\sales" gives domain "corp" and group "sales". "corp\x@y" gives domain
      // "corp" and group "x@y", because the backslash branch wins.
      if (splitOnBackslashes.length > 1) {
         groupName = splitOnBackslashes[1];
         domainName = splitOnBackslashes[0];
      } else if(name.contains("@")) {
         // Splitting at the last '@' keeps earlier '@' characters in the group name: "a@b@corp"
         // gives group "a@b" and domain "corp".
         int atIndex = name.lastIndexOf('@');
         String[] splitOnAts = new String[] {
                                   name.substring(0, atIndex),
                                   name.substring(atIndex + 1)};
         groupName = splitOnAts[0];
         domainName = splitOnAts[1];
      }

      IDomain domain = m_domainService.getDomainWithNicknameResolution(domainName);
      if (null == domain) {
         // Domain was wrong, no way to find this group.
         return null;
      }

      // getIGroup turns a missing entity into null. The caller therefore sees the same null for an
      // unknown domain and for an unknown group.
      return getIGroup(m_groupDao.findByCaseInsensitiveNameAndDomain(groupName, domain.getId(), siteId));
   }

   @Transactional(rollbackFor = Exception.class)
   @Override
   public IGroup getAllUsersGroup(IAuthenticatedUser actor, Integer siteId) throws
                                                                           QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(actor);
      // A null entity from the DAO becomes a null result through getIGroup.
      Group groupEntity = m_groupDao.getAllUsersGroup(siteId);
      return getIGroup(groupEntity);
   }

   @Transactional(rollbackFor = Exception.class)
   @Override
   public Integer getAllUsersGroupId(IAuthenticatedUser actor, Integer siteId) throws
                                                                               QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(actor);
      // Returns the DAO's id directly, without loading or wrapping the group.
      return m_groupDao.getAllUsersGroupId(siteId);
   }
   
   @Override
   public int getCountBySite(IAuthenticatedUser actor, int siteId) throws
                                                                   QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(actor);
      return m_groupDao.getCountBySite(siteId);
   }

   @Override
   public List<IGroup> getGroups(IAuthenticatedUser actor, int siteId) throws
                                                                                      QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(actor);
      List<IGroup> groups = new ArrayList<IGroup>();
      // Every group of the site is loaded in one call and wrapped with its qualified name.
      List<Group> dbGroups = m_groupDao.getAllSiteGroups(siteId);
      for (Group group : dbGroups) {
         groups.add(getIGroup(group));
      }
      return groups;
   }

   private String getFullyQualifiedName(Group group) {
      return constructFullyQualifiedName(group.getDomainName(), group.getName());
   }

   @Override
   public String constructFullyQualifiedName(String domainName, String groupName) {
      // Local mode is detected by comparing the "wgserver.authenticate" setting, ignoring case,
      // with the LOCAL family identifier. If the setting is null, equalsIgnoreCase is false, so
      // names are domain-qualified.
      final String isLocal = IDomain.Family.LOCAL.getStrIdentifier();
      // Examples: in local mode, ("corp", "sales") gives "sales". Otherwise it gives "corp\sales",
      // and a null or empty domain gives plain "sales".
      return isLocal.equalsIgnoreCase(m_app.getString("wgserver.authenticate")) || Strings.isNullOrEmpty(domainName)
             ? groupName
             : domainName + '\\' + groupName;
   }

   /**
    * Null-tolerant. Every IGroup built through here carries the qualified name computed at wrap
    * time.
    */
   private IGroup getIGroup(Group group) {
      if (group == null) {
         return null;
      }
      return new GroupImpl(group, getFullyQualifiedName(group));
   }

   //********* Methods for dealing with site users/groups relationship **************

   @Override
   public List<IGroup> getGroupsForUser(IAuthenticatedUser actor, int user) throws
                                                                                      QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      // The site comes from the actor, not from a parameter. A fresh cache map is used, so this
      // call builds its own GroupImpl objects.
      m_permissionHelper.verifyCanQueryUsers(actor);
      return convertToIGroup(m_groupUserDao.getGroupsForUser(actor.getSiteId(), user), Maps.<Integer, IGroup>newHashMap());
   }

   @Override
   public SiteRole getUserSiteRoleFromLicenseUponLoginGroups(IAuthenticatedUser actor, int user) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      // The lookup is scoped to the actor's site; the result is the DAO's role, passed through
      // unchanged.
      m_permissionHelper.verifyCanQueryUsers(actor);
      return m_groupUserDao.getUserSiteRoleFromLicenseUponLoginGroups(actor.getSiteId(), user);
   }

   @Override
   public PageOfItems<IGroup> getGroupsForUser(IAuthenticatedUser actor, int userId, PagingParams pagingParams) throws
                                                                                              QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(actor);

      // pagingParams goes through the shared validator with the configured maximum page size
      // before its startIndex and maxItems are read below.
      SharedParameterValidator.setPagingParams(pagingParams, m_app.getInt("vizportal.max_page_size"));
      List<IGroup> result = convertToIGroup(m_groupUserDao.getGroupsForUserPaged(actor.getSiteId(), userId, pagingParams.startIndex, pagingParams.maxItems), Maps.<Integer, IGroup>newHashMap());
      // toIntExact throws ArithmeticException if the stored count exceeds the int range.
      final int totalCount = Math.toIntExact(m_groupUserDao.getNumberOfGroupsForUser(actor.getSiteId(), userId));

      PageOfItems<IGroup> pageOfUsers = PagingHelper.<IGroup>getEmptyPage();
      pageOfUsers.itemsInPage = result;
      pageOfUsers.totalCount = totalCount;
      // Example: with 25 groups and maxItems 10, startIndex 0 gives 25 > 10, so true. startIndex
      // 20 gives 25 > 30, so false.
      pageOfUsers.moreItems = totalCount > pagingParams.startIndex + pagingParams.maxItems;

      return pageOfUsers;
   }

   @Override
   public List<IGroup> getGroupsForUser(int user) {
      // Takes no actor, so the DAO is called with the user id alone, with no site id and no
      // permission check in this method.
      return convertToIGroup(m_groupUserDao.getGroupsForUser(user), Maps.<Integer, IGroup>newHashMap());
   }

   @Override
   public Map<Integer, Collection<IGroup>> getGroupsForUsers(IAuthenticatedUser actor, Collection<Integer> userIds) throws
                                                                                                    QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      // The permission check runs even when userIds is null or empty; those cases return an
      // immutable empty map.
      m_permissionHelper.verifyCanQueryUsers(actor);
      if (userIds != null && !userIds.isEmpty()) {
         Map<Integer, Collection<IGroup>> result = new HashMap<Integer, Collection<IGroup>>(userIds.size());
         // One cache is shared across all users. A group common to many users is wrapped once, and
         // the same IGroup instance appears in each of their lists.
         Map<Integer, IGroup> groupsCacheMap = new HashMap<Integer, IGroup>();

         for (Integer userId : userIds) {
            // One DAO query is made per user id; duplicate ids in userIds overwrite the same map
            // entry.
            result.put(userId, convertToIGroup(m_groupUserDao.getGroupsForUser(actor.getSiteId(), userId), groupsCacheMap));
         }
         return result;
      }
      return Collections.emptyMap();
   }


   /**
    * Keeps the DAO's order and any repeated rows. The cache is keyed by group id, and callers pass
    * in a fresh or shared map to control instance reuse.
    */
   private List<IGroup> convertToIGroup(List<Group> userGroups,
                         Map<Integer, IGroup> groupsCacheMap) {
      List<IGroup> result = new ArrayList<IGroup>();
      for (Group g : userGroups) {
         Integer id = g.getId();
         if (!groupsCacheMap.containsKey(id)) {
            groupsCacheMap.put(id, new GroupImpl(g, getFullyQualifiedName(g)));
         }

         result.add(groupsCacheMap.get(id));
      }
      return result;
   }

   @Override
   public String getGroupsString(IAuthenticatedUser actor, int user) throws
                                                                     QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(actor);
      // The overload called here runs verifyCanQueryUsers again, so the check happens twice on
      // this path.
      List<IGroup> groups = getGroupsForUser(actor, user);
      return groupListToString(groups);
   }

   @Override
   public String getGroupsString(int user) {
        List<IGroup> groups = getGroupsForUser(user);
        return groupListToString(groups);
      }

   /**
    * Each group is written on its own line, ending with '\n' even after the last one. An empty
    * list gives "". When a domain object is present the prefix is "domain\"; the local-mode
    * setting used by constructFullyQualifiedName is not consulted. Example: groups corp\a and b
    * (no domain) give "corp\a\nb\n".
    */
   public String groupListToString(List<IGroup> groups) {

        StringBuilder groupsList = new StringBuilder();
      for (IGroup g : groups) {
		  groupsList.append(g.getDomain() != null ? g.getDomain().getName() + '\\' + g.getName() : g.getName());
          groupsList.append('\n');
      }
		return groupsList.toString();
      }

   @Override
   @Transactional(readOnly = true, noRollbackFor = Exception.class)
   public List<IGroup> getGroupsByIds(IAuthenticatedUser user, Collection<Integer> groupIds) throws
                                                                                  QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(user);

      // A null or empty id collection returns a new mutable list without querying the DAO.
      if (groupIds == null || groupIds.isEmpty()) {
         return new ArrayList<IGroup>();
      }

      // The result size follows what the DAO returns, not groupIds.size().
      List<Group> entities = m_groupDao.findAllByIds(groupIds);
      List<IGroup> groups = Lists.newArrayListWithExpectedSize(entities.size());
      for (Group group : entities) {
         groups.add(getIGroup(group));
      }
      return groups;
   }

   @Override
   public List<IGroup> getGroups(IAuthenticatedUser user, int siteId, final int startId, final int maxItems) {
      // Restricted to system admins. startId and maxItems go to findPaged unchanged, with none of
      // the page-size validation of the PagingParams overload.
      if(!user.isSystemAdmin()) {
         throw new PermissionDeniedException(
         CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
         "Calling user does not have permissions for this method.");
      }

      List<Group> entities = m_groupDao.findPaged(siteId, startId, maxItems);
      List<IGroup> groups = new ArrayList<>();
      for (Group entity : entities) {
         groups.add(getIGroup(entity));
      }

      return groups;
   }

   @Override
   public PageOfItems<IGroupSearchResult> searchGroups(IAuthenticatedUser user, FilterParams filterParams, List<SortOrderClause> sortOrderClauses, PagingParams pagingParams) throws
                                                                                                                                                   QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(user);
      PageOfItems<IGroupSearchResult> searchResult;
      // When the flag is off, the search service bean is looked up from the application context on
      // every call, not injected.
      if(!m_featureActivationService.isFeatureActive("GroupSOLRMigration")) {
         ISearchService searchService = ApplicationContextHolder.getBean(ISearchService.class);
         searchResult = searchService.getGroups(user, filterParams, sortOrderClauses, pagingParams);
      } else {
         List<IGroupSearchResult> groups = new ArrayList<>();
         // Appends to the caller's clause list, so the site clause stays on filterParams after
         // return. The same filterParams drives both the page query and the count, which keeps the
         // total limited to the actor's site. The clauses list must be non-null and mutable.
         filterParams.clauses.add(new FilterClause("siteId", FilterClause.Operator.EQUALS, String.valueOf(user.getSiteId())));
         List<GroupWithUserCount> entities = m_groupDao.getGroupsByParams(filterParams, sortOrderClauses, pagingParams);
         for (GroupWithUserCount entity : entities) {
            groups.add(new GroupSearchResult(entity));
         }

         final int totalGroupsCount = Math.toIntExact(m_groupDao.getGroupCountByParams(filterParams));
         // moreItems uses the same formula as the paged getGroupsForUser: the total count exceeds
         // startIndex plus maxItems.
         searchResult = new PageOfItems<>(groups, totalGroupsCount, totalGroupsCount > pagingParams.startIndex + pagingParams.maxItems);
      }

      return searchResult;
   }

   @Transactional(rollbackFor = Exception.class)
   @Override
   public IGroup getGroupForLuid(IAuthenticatedUser user, String luid, int siteId) throws
                                                                               QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(user);
      // The luid is looked up within the given site; a miss returns null.
      Group entity = m_groupDao.findByLuid(luid, siteId);
      if (entity == null) {
         return null;
      }

      return getIGroup(entity);
   }

   @Transactional(readOnly = true, noRollbackFor = Exception.class)
   @Override
   public int getNumberOfUsersForGroup(IAuthenticatedUser user, int groupId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(user);
      Group group = m_groupDao.findById(groupId);
      // Guest users are counted only when the group exists and guest access is enabled on its
      // site. A missing group still falls to the no-guest count for that id rather than failing.
      if (group == null || !m_siteSettingsService.isGuestEnabledOnSite(group.getSiteId())) {
         return Math.toIntExact(m_groupUserDao.getNumberOfUsersForGroupNoGuest(groupId));
      }
      return Math.toIntExact(m_groupUserDao.getNumberOfUsersForGroup(groupId));
   }

   @Transactional(rollbackFor = Exception.class)
   @Override
   public int getAllGroupsCount(IAuthenticatedUser user) throws PermissionDeniedException {

      // Restricted to system admins, because the count spans every site: getAllCount takes no site
      // id.
      if (!user.isSystemAdmin()) {
         throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "Calling user does not have permissions for this method.");
      }

      return Math.toIntExact(m_groupDao.getAllCount());
   }

   @Override
   public void verifyGroupIds(IAuthenticatedUser user, Collection<Integer> groupIds) throws
                                                                         QueryUserDeniedBecauseOfLimitedUserVisibilityException {
      m_permissionHelper.verifyCanQueryUsers(user);
      // Only ids existing in the actor's site come back, so ids from other sites count as missing.
      List<Integer> filteredGroupIdsInSite = m_groupDao.getExistingGroupIds(user.getSiteId(), groupIds);
      if (filteredGroupIdsInSite.size() < groupIds.size()) {
         Set<Integer> retrievedIdSets = Sets.newHashSet();
         for(Integer groupIdsInSite : filteredGroupIdsInSite) {
            retrievedIdSets.add(groupIdsInSite);
         }
         Set<Integer> requestedIds = Sets.newHashSet(groupIds);
         // Example: requesting {1, 2, 3} when the DAO returns [1, 3] reports [2] in the exception
         // message.
         Set<Integer> missingIds = Sets.difference(requestedIds, retrievedIdSets);
         throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND, "The following group ids could not be found " + missingIds);
      }
   }

   @Override
   public int getGroupCountByDomainId(IAuthenticatedUser user, int domainId) {
      // System admin only. The count covers the domain without a site filter.
      if (!user.isSystemAdmin()) {
         throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "Calling user does not have permissions for this method.");
      }

      return Math.toIntExact(m_groupDao.getGroupCountByDomainId(domainId));
   }

   @Override
   public IGroup getGroupById(IAuthenticatedUser user, int groupId) {
      // Site admins or system admins only. The lookup is limited to the actor's site, and a miss
      // throws NotFoundException instead of returning null.
      if (!user.isSiteAdmin() && !user.isSystemAdmin()) {
         throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "Calling user does not have permissions for this method.");
      }

      Group group = m_groupDao.findBySiteAndId(user.getSiteId(), groupId);
      if (group == null) {
         throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND, String.format("Group id = %d is not found", groupId));
      }

      return getIGroup(group);
   }

   @Override
   public IGroup findGroupByNameAndDomain(IAuthenticatedUser user, String groupName, String domainName) {
      if (!user.isSiteAdmin() && !user.isSystemAdmin()) {
         throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "Calling user does not have permissions for this method.");
      }

      if (Strings.isNullOrEmpty(groupName)) {
         throw new InvalidParameterException(GroupErrorCode.GROUP_NULL_OR_EMPTY_NAME, "group name cannot be null or empty");
      }

      // The domain is resolved by name for this user, without the nickname resolution used by
      // lookupByName. An unknown domain or group gives null, not an exception.
      IDomain domain = m_domainService.findDomainByName(user, domainName);
      IGroup group = null;
      if (domain != null) {
         Group groupEntity = m_groupDao.findByCaseInsensitiveNameAndDomain(groupName, domain.getId(), user.getSiteId());
         if (groupEntity != null) {
            group = getIGroup(groupEntity);
         }
      }

      return group;
   }

   @Override
   public List<Integer> getExistingGroupIds(IAuthenticatedUser user, Collection<Integer> groupIds) {
      // Site admins are allowed here as well as system admins and service-process users. The
      // result is limited to ids existing in the actor's site.
      if( !user.isSystemAdmin() && !user.isServiceProcessUser() && !user.isSiteAdmin()) {
         throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "the calling user must be a system admin, service process user, " +
                                                                               "or site admin");
      }

      return m_groupDao.getExistingGroupIds(user.getSiteId(), groupIds);
   }

   public ListMultimap<Integer, Integer> getGroupUserMappingForUsers(IAuthenticatedUser authUser, List<Integer> userIds) {
      // Only system admins and service-process users may call this; site admins are refused. It
      // makes the same DAO call as getGroupMappingForUsers, which differs only in accepting any
      // Collection.
      if( !authUser.isSystemAdmin() && !authUser.isServiceProcessUser()) {
         throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                                             "the calling user must be a system admin, service process user to get the groups of a list of users");
      }

      return m_groupUserDao.getGroupIdsForUsers(userIds);
   }

   @Override
   public Map<Integer, Set<Integer>> getUserGroupMappingForGroups(IAuthenticatedUser authUser, Collection<Integer> groupIds) {
      // Same role rule as the user mapping methods. The DAO's map is returned as is.
      if (!authUser.isSystemAdmin() && !authUser.isServiceProcessUser()) {
         throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                                             "the calling user must be a system admin, service process user to get the users of a set of groups");
      }

      return m_groupUserDao.getUserIdsForGroups(groupIds);
   }

   public ListMultimap<Integer, Integer> getGroupMappingForUsers(IAuthenticatedUser authUser, Collection<Integer> userIds) {
      if( !authUser.isSystemAdmin() && !authUser.isServiceProcessUser()) {
         throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                                             "the calling user must be a system admin, service process user to get the groups of a list of users");
      }

      return m_groupUserDao.getGroupIdsForUsers(userIds);
   }

   @Override
   public void removeUsersFromGroups(IAuthenticatedUser authUser, Collection<Integer> userIds, Collection<Integer> groupIds) {

      boolean authUserHasSufficientPermission = false;
      List<Group> groups = null;
      // Only admins load groups, and only from the actor's site. A system admin always qualifies.
      // A site admin qualifies only when every requested group and every requested user is found
      // in that site.
      if (authUser.isSystemAdmin() || authUser.isSiteAdmin()) {
         groups = m_groupDao.findBySiteAndIds(authUser.getSiteId(), groupIds);
         if (authUser.isSystemAdmin() ||
             (authUser.isSiteAdmin() && doAllUsersAndGroupsBelongToTheSameSite(authUser, userIds, groupIds, groups))) {
            authUserHasSufficientPermission = true;
         }
         // finally check if all groups can be managed by authUser.
         canUserManageGroups(authUser, groups);
      }

      if (authUserHasSufficientPermission) {
         // Removal uses the requested ids, but the audit loop below covers only the groups that
         // were found in the actor's site. Auditing happens after the removal, once per group with
         // the full userIds collection.
         m_groupUserDao.removeUsersFromGroups(userIds, groupIds);
         // audit it
         for (Group group: groups) {
            IGroup iGroup = new GroupImpl(group, constructFullyQualifiedName(group.getDomainName(), group.getName()));
            // Service-process users remove without an audit record.
            if (!authUser.isServiceProcessUser()) {
               m_userAuditingServiceRefactored.auditBulkDeleteGroupUsers(authUser, iGroup,  userIds);
            }
         }

      } else {
         // Reached for callers who are not admins, and for site admins whose users or groups are
         // not all in their site.
         throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "the calling user must be a system admin or a site admin " +
                                             "with all users and groups belonging" + "to the same site");
      }
   }

   /**
    * Only groups with GrantLicenseMode.ON_LOGIN trigger the check, once for each such group. The
    * method itself returns nothing and changes no state.
    */
   private void canUserManageGroups(IAuthenticatedUser authUser, Collection<Group> groups) {
      for(Group group : groups) {
         if(group.getGrantLicenseMode() == GrantLicenseMode.ON_LOGIN) {
            m_permissionHelper.verifyCanManageSiteUsers(authUser, "remove user from group");
         }
      }
   }

   /**
    * The group check runs first and avoids the user query when it fails. Example: groupIds {1, 2}
    * with only group 1 found in the site returns false at once. Otherwise the method is true only
    * when every user id is found in the actor's site.
    */
   private boolean doAllUsersAndGroupsBelongToTheSameSite(IAuthenticatedUser authUser,
                                                          Collection<Integer> userIds,
                                                          Collection<Integer> groupIds,
                                                          Collection<Group> groups) {
      // its possible that some of the groups are missing as the groupIds are not validated before,
      // hence  filteredGroups size < groupIds size
      if (groups.size() != groupIds.size()) {
         return false;
      }
      List<User> users = m_userDao.findBySiteIdAndIds(authUser.getSiteId(), userIds);
      return users.size() == userIds.size();
   }
}
