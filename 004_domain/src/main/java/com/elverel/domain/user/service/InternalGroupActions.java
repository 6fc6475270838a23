/*
 * Manages the lifecycle of user groups: creating, deleting, renaming, changing minimum site role
 * and grant license mode, and changing memberships. It writes through the domain, group and
 * group-user DAOs and delegates some work to the group, user, authorization and workbook services.
 * Most mutations validate their input first, then write, record an audit entry, and schedule
 * search-index work on an IPendingItemsTracker, which the caller either passes in or gets from the
 * tracker factory. Both group creation paths go through persistGroup, which needs an active
 * transaction. Membership updates drop users who already belong to a group before writing, and
 * finish by scheduling user and group-count reindexing.
 */
package com.elverel.domain.user.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.elverel.auditing.events.AuditHistoryEventWrapper;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.authorization.IPermission;
import com.elverel.domain.content.workbooks.IWorkbookService;
import com.elverel.domain.exceptions.AlreadyExistsException;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.GroupNameInvalidCharacterException;
import com.elverel.domain.exceptions.GroupNameLengthExceededException;
import com.elverel.domain.exceptions.InvalidGroupNameException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventData;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventHelpers;
import com.elverel.domain.user.auditevent.GroupChangeMapAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.GroupChangeSetAuditEventDataBuilder;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.errorcodes.GroupErrorCode;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.impl.GroupImpl;
import com.elverel.utils.UnicodeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component whose collaborators are all injected through the constructor; its non-private
 * methods are package-private, so only classes in this package can call them.
 */
@Component
public class InternalGroupActions
{
    /**
     * Where debug messages are written once per element in a loop, they are guarded by
     * isDebugEnabled so the strings are only formatted when debug logging is on.
     */
    private final Logger m_logger = LoggerFactory.getLogger(InternalGroupActions.class);
    private final IDomainDao m_domainDao;
    private final IGroupDao m_groupDao;
    private final IGroupUserDao m_groupUserDao;
    private final IUserAuditingService m_userAuditingService;
    private final IAuthorizationService m_authorizationService;
    private final ISiteService m_siteService;
    private final IUserService m_userService;
    private final IGroupService m_groupService;
    private final IDomainService m_domainService;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final IFeatureActivationService m_featureActivationService;
    private final IWorkbookService m_workbookService;
    private final UserActionPermissionHelper m_permissionHelper;
    private final GroupChangeAuditEventHelpers m_groupChangeAuditEventHelpers;

    /*
     * When adding and/or removing users of a Group,
     * the update is processed in chunks of this many users.
     */
    private static final int GROUP_MEMBERSHIP_UPDATE_CHUNK_SIZE = 25000;

    /**
     * Only stores each injected dependency; nothing is called during construction.
     */
    @Autowired
    public InternalGroupActions(IDomainDao domainDao,
                                IGroupDao groupDao,
                                IGroupUserDao groupUserDao,
                                IUserAuditingService userAuditingService,
                                IAuthorizationService authorizationService,
                                ISiteService siteService,
                                IUserService userService,
                                IGroupService groupService,
                                IDomainService domainService,
                                IPendingItemsTrackerFactory trackerFactory,
                                IFeatureActivationService featureActivationService,
                                IWorkbookService workbookService,
                                UserActionPermissionHelper permissionHelper,
                                GroupChangeAuditEventHelpers groupChangeAuditEventHelpers)
    {
        m_domainDao = domainDao;
        m_groupDao = groupDao;
        m_groupUserDao = groupUserDao;
        m_userAuditingService = userAuditingService;
        m_authorizationService = authorizationService;
        m_siteService = siteService;
        m_userService = userService;
        m_groupService = groupService;
        m_domainService = domainService;
        m_trackerFactory = trackerFactory;
        m_featureActivationService = featureActivationService;
        m_workbookService = workbookService;
        m_permissionHelper = permissionHelper;
        m_groupChangeAuditEventHelpers = groupChangeAuditEventHelpers;
    }

    /**
     * REQUIRED joins the caller's transaction or starts one, and rollbackFor Exception also rolls
     * back on checked exceptions. Because of this, a domain created by findOrCreateDomain is
     * undone if the name-availability check or persistGroup fails later.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    Group createGroupInternal(IAuthenticatedUser authenticatedActor,
                              String domainName,
                              String groupName,
                              SiteRole minimumSiteRole,
                              GrantLicenseMode grantLicenseMode)
    {
        // Checked before the split below, which would throw on a null domain name.
        if (Strings.isNullOrEmpty(domainName))
        {
            throw new InvalidParameterException(UserErrorCode.USER_DOMAIN_INVALID_NAME, "Must supply a domain name.");
        }

        // The UNLICENSED plus ON_LOGIN combination is rejected only while LicenseUponLogin is
        // active. With the feature off it is accepted, and persistGroup does not store the mode.
        if (m_featureActivationService.isFeatureActive("LicenseUponLogin") &&
            minimumSiteRole == SiteRole.UNLICENSED &&
            grantLicenseMode == GrantLicenseMode.ON_LOGIN)
        {
            throw new InvalidParameterException(GroupErrorCode.INVALID_MINIMUM_SITE_ROLE,
                                                "Minimum site role cannot be unlicensed for a license upon login group");
        }
        // The group name is validated before the domain lookup, so an invalid name fails without
        // finding or creating a domain; for example "corp.example.com" would otherwise produce a
        // domain with nickname "corp".
        validateGroupName(groupName);

        // The domain's nickname is the first label of the domain name.
        IDomain domain = m_domainService.findOrCreateDomain(domainName, domainName.split("\\.")[0]);

        int userSiteId = authenticatedActor.getSiteId();
        // The lookup is case-insensitive and scoped to this domain id and the actor's site. An
        // existing "Sales" therefore blocks "sales" in the same domain and site, but not in
        // another domain.
        verifyGroupNameAvailable(groupName, domain.getId(), userSiteId);
        // This entry point gets its own tracker from the factory, because callers do not supply
        // one here.
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        ISite site = m_siteService.getSite(authenticatedActor, userSiteId);
        // Regular groups are created with isSystem false; the domain interface is unwrapped to its
        // Domain entity, which persistGroup assigns to the group.
        return persistGroup(tracker, authenticatedActor, groupName, site, false,
                            (Domain) domain.getStructuralObject(), minimumSiteRole, grantLicenseMode);
    }

    /**
     * MANDATORY makes this throw if no transaction is active; both creation methods in this class
     * call it from REQUIRED transactions. The audit entry and index scheduling come after persist
     * and read the group's id, so they must stay below the persist call.
     */
    @Transactional(propagation = Propagation.MANDATORY, rollbackFor = Exception.class)
    Group persistGroup(IPendingItemsTracker tracker,
                       IAuthenticatedUser user,
                       String groupName,
                       ISite site,
                       boolean isSystem,
                       Domain domain,
                       SiteRole minimumSiteRole,
                       GrantLicenseMode grantLicenseMode)
    {
        Group group = new Group();

        group.setName(groupName);
        group.setDomain(domain);
        group.setIsSystemGroup(isSystem);
        group.setSiteId(site.getId());
        group.setMinimumSiteRole(minimumSiteRole);
        // While the feature is off, grantLicenseMode is not written and the entity keeps whatever
        // default it has.
        if (m_featureActivationService.isFeatureActive("LicenseUponLogin"))
        {
            group.setGrantLicenseMode(grantLicenseMode);
        }
        m_groupDao.persist(group);

        String groupDomainName = group.getDomainName();
        // The audit call takes an IGroup, so the entity is wrapped together with its fully
        // qualified name, built from the domain name and the group name.
        IGroup iGroup = new GroupImpl(group, m_groupService.constructFullyQualifiedName(groupDomainName, group.getName()));
        m_userAuditingService.auditCreateGroup(user.getUserId(), iGroup);
        // A newly created group is indexed with the UPDATE operation, the same operation used when
        // a group changes.
        tracker.scheduleForIndexing(SearchIndexEntityType.GROUP, IPendingSearchUpdate.IndexOperation.UPDATE, group.getId());
        m_logger.debug("New group created with id " + group.getId() + " name " + group.getName() + " in domain " + group.getDomain().getName());
        return group;
    }

    /**
     * Create all users group
     * @return group
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    Group createAllUsersGroup(IPendingItemsTracker tracker, IAuthenticatedUser authUser, ISite site)
    {
        // Allows at most one All Users group per site; a second call for the same site throws here
        // before anything is written.
        if (m_groupDao.getAllUsersGroup(site.getId()) != null)
        {
            throw new InvalidParameterException(UserErrorCode.USER_ALL_USERS_GROUP_ALREADY_EXISTS,
                                                "all users group has already been created");
        }
        // The All Users group is always created as a system group in the local domain, with no
        // minimum site role and no grant license mode.
        Domain localDomainEntity = m_domainDao.getLocalDomain();
        String displayGroupName = "All Users";
        return persistGroup(tracker, authUser, displayGroupName, site, true, localDomainEntity, null, null);
    }

    @Transactional
    void deleteGroup(IPendingItemsTracker tracker, IAuthenticatedUser user, Group group)
    {
        // Removing permission and conditional permission objects for group user's
        IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        int groupId = group.getId();

        m_logger.info("Deleting group " + groupId);
        m_groupUserDao.deleteByGroup(groupId);
        m_authorizationService.deletePermissionsAndTemplatesForGrantee(serviceProcessUser,
                                                                       IPermission.GranteeType.Group,
                                                                       groupId);
        m_workbookService.deleteGroupThumbnailAssociationWithWorkbooks(serviceProcessUser, groupId);
        // The index delete is scheduled through the tracker with the group id captured above,
        // before the row is removed.
        tracker.scheduleForIndexing(SearchIndexEntityType.GROUP, IPendingSearchUpdate.IndexOperation.DELETE, groupId);
        m_groupDao.deleteById(groupId);
    }

    /**
     * Adds every user in userIds to every group in addToGroupIdSet and removes them all from every
     * group in removeFromGroupIdSet. The order is: forbidden-group check, id verification,
     * filtered additions, removals, addition audit, then index scheduling. For example, users
     * {1,2} with add {10} and remove {11} adds 1 and 2 to group 10 and removes them from group 11.
     */
    @Transactional
    void updateUsersGroupMembershipInternal(IPendingItemsTracker tracker,
                                            IAuthenticatedUser authUser,
                                            Set<Integer> userIds,
                                            Set<Integer> addToGroupIdSet,
                                            Set<Integer> removeFromGroupIdSet,
                                            boolean indexSiteUsers)
    {
        // Sets.union is a live view, and a group id present in both sets appears once; the same
        // union drives the All Users check, id verification, the audit lookup and the group-count
        // reindexing.
        Set<Integer> allReferencedGroupIds = Sets.union(removeFromGroupIdSet, addToGroupIdSet);
        // The All Users group id is resolved for the actor's own site, and the lambda runs through
        // CheckedExceptionHandler rather than being called directly.
        Integer allUsersGroupId = CheckedExceptionHandler.wrapUserVisibilityException(
                () -> m_groupService.getAllUsersGroupId(authUser, authUser.getSiteId()));

        // The "All Users" group membership should not be modified via this API.
        if (allReferencedGroupIds.contains(allUsersGroupId))
        {
            throw new ForbiddenOperationException(GroupErrorCode.INVALID_GROUP_MEMBERSHIP_UPDATE,
                                                  "Updating All Users group is not allowed.");
        }
        // Group ids and user ids are verified before any write. Each lambda returns null only
        // because the wrapper expects a lambda that returns a value.
        CheckedExceptionHandler.wrapUserVisibilityException(
                () -> {
                    m_groupService.verifyGroupIds(authUser, allReferencedGroupIds);
                    return null;
                });
        CheckedExceptionHandler.wrapUserVisibilityException(
                () -> {
                    m_userService.verifyUserIds(authUser, userIds);
                    return null;
                });

        // Find out the one we need to modify
        // The <group, users> set that we really need to update - those not already belonging to the group
        Map<Integer, Set<Integer>> filteredGroupUsersToAdd = filterGroupUsersToAdd(userIds, addToGroupIdSet);
        // Current memberships of the given users in the groups to remove them from
        Map<Integer, Set<Integer>> existingUserMembershipsOnGroupsToRemove = m_groupUserDao.getUserIdsForGroups(removeFromGroupIdSet, userIds);
        // The add-event builder receives the filtered map, so the audit event lists only users who
        // were not already members.
        GroupChangeMapAuditEventDataBuilder auditEventMapDataBuilder =
            m_groupChangeAuditEventHelpers.getGroupMapEventDataBuilder(GroupChangeAuditEventData.GroupAuditEventType.ADD_USERS_TO_GROUP_EVENT);
        auditEventMapDataBuilder.withGroupUsermap(filteredGroupUsersToAdd);
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser, auditEventMapDataBuilder, m_groupChangeAuditEventHelpers);

        wrapper.audit(() ->
                      {
                          // Groups are loaded by the actor's site and ids, and the license-mode
                          // permission check runs on this list before any membership row is
                          // written.
                          List<Group> groups = m_groupDao.findBySiteAndIds(authUser.getSiteId(), addToGroupIdSet);
                          canAddUserToGroups(authUser, groups);
                          // Only the filtered map is written; a group whose requested users are
                          // all already members has no entry and gets no write.
                          m_groupUserDao.addUsersToGroups(authUser.getSiteId(), filteredGroupUsersToAdd);
                          return null;
                      });
        GroupChangeSetAuditEventDataBuilder auditEventSetDataBuilder =
            m_groupChangeAuditEventHelpers.getGroupSetEventDataBuilder(GroupChangeAuditEventData.GroupAuditEventType.REMOVE_USERS_FROM_GROUP_EVENT);
        // Unlike the add side, the removal audit is built from the unfiltered group ids and user
        // ids.
        auditEventSetDataBuilder.withGroupIds(removeFromGroupIdSet);
        auditEventSetDataBuilder.withUserIds(userIds);
        wrapper = new AuditHistoryEventWrapper(authUser, auditEventSetDataBuilder, m_groupChangeAuditEventHelpers);
        wrapper.audit(() ->
                      {
                          m_groupService.removeUsersFromGroups(authUser, userIds, removeFromGroupIdSet);
                          return null;
                      });
        // Records one bulk audit entry per group that actually received users; the memberships
        // found earlier in the removal groups are passed as the last argument.
        auditGroupUsersMembership(authUser, userIds, allReferencedGroupIds, filteredGroupUsersToAdd, existingUserMembershipsOnGroupsToRemove);

        /*
         * Schedule a search indexer update for the modified users (if requested) and groups.
         */
        for (Integer userId : userIds)
        {
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug(String.format("Indexing user '%d'.", userId));
            }
            // Every user is logged when debug is on, but USER reindexing is scheduled only when
            // indexSiteUsers is true.
            if (indexSiteUsers)
            {
                tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, userId);
            }
        }
        // Each referenced group gets a user-count reindex, including a group where filtering left
        // nothing to add.
        for (Integer groupId : allReferencedGroupIds)
        {
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug(String.format("Indexing group '%d'.", groupId));
            }
            tracker.scheduleForIndexing(SearchIndexEntityType.GROUP,
                                        IPendingSearchUpdate.IndexOperation.UPDATE_GROUP_USER_COUNT,
                                        groupId);
        }
    }

    /**
     * Verifies that users can be added to the specified groups
     * @param groups groups the users are added to
     */
    private void canAddUserToGroups(IAuthenticatedUser authUser, List<Group> groups)
    {
        // Only groups with grant license mode ON_LOGIN require the manage-site-users permission.
        // The check runs once for each such group, and an empty list or a list with no ON_LOGIN
        // group passes without any check.
        for (Group group : groups)
        {
            if (group.getGrantLicenseMode() == GrantLicenseMode.ON_LOGIN)
            {
                m_permissionHelper.verifyCanManageSiteUsers(authUser, "add user to group");
            }
        }
    }

    /**
     * Adds and removes users for a single group in chunks of GROUP_MEMBERSHIP_UPDATE_CHUNK_SIZE.
     * For example, 60,000 users to add gives three DAO calls of 25,000, 25,000 and 10,000.
     * Additions run before removals, so a user present in both sets is added and then removed.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    void addAndRemoveUsersFromGroup(IAuthenticatedUser authUser, int groupId, Set<Integer> userIdsToAdd, Set<Integer> userIdsToRemove)
    {
        // Null sets fail here with a NullPointerException before any write; empty sets are allowed
        // and skip their phase.
        Preconditions.checkNotNull(userIdsToAdd);
        Preconditions.checkNotNull(userIdsToRemove);

        // The DAO and the group service take sets of group ids, so the single id is wrapped in a
        // one-element set.
        Set<Integer> groupIdAsSet = Sets.newHashSet();
        groupIdAsSet.add(groupId);
        if (!userIdsToAdd.isEmpty())
        {
            // The set is copied into a list because Lists.partition needs a List; the chunks it
            // returns are views over that copy.
            List<Integer> userIdsToAddList = new ArrayList<Integer>(userIdsToAdd);
            final List<List<Integer>> chunksOfUsersToAdd = Lists.partition(userIdsToAddList, GROUP_MEMBERSHIP_UPDATE_CHUNK_SIZE);
            for (List<Integer> chunk : chunksOfUsersToAdd)
            {
                m_logger.debug(String.format("Adding %d users to group id %d as one chunk", chunk.size(), groupId));
                m_groupUserDao.addUsersToGroups(authUser.getSiteId(), chunk, groupIdAsSet);
            }
        }
        if (!userIdsToRemove.isEmpty())
        {
            List<Integer> userIdsToRemoveList = new ArrayList<Integer>(userIdsToRemove);
            final List<List<Integer>> chunksOfUsersToRemove = Lists.partition(userIdsToRemoveList, GROUP_MEMBERSHIP_UPDATE_CHUNK_SIZE);
            for (List<Integer> chunk : chunksOfUsersToRemove)
            {
                m_logger.debug(String.format("Removing %d users to group id %d  as one chunk", chunk.size(), groupId));
                m_groupService.removeUsersFromGroups(authUser, chunk, groupIdAsSet);
            }
        }

        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        // Because of the union, a user in both sets is scheduled only once; the group count is
        // rescheduled even when both sets are empty.
        for (Integer userId : Sets.union(userIdsToAdd, userIdsToRemove))
        {
            tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, userId);
        }
        tracker.scheduleForIndexing(SearchIndexEntityType.GROUP, IPendingSearchUpdate.IndexOperation.UPDATE_GROUP_USER_COUNT, groupId);
    }

    /**
     * Validate group name. Throws if name is not valid.
     */
    void validateGroupName(String name)
    {
        // Checks run in order: null or empty, more than 255 characters as counted by UnicodeUtils,
        // any backslash, then leading or trailing whitespace; the first failure throws. For
        // example "a\b" fails on the backslash and " Sales" fails on the last check.
        if (Strings.isNullOrEmpty(name))
        {
            throw new InvalidGroupNameException(UserErrorCode.USER_GROUP_INVALID_NAME, "Group name cannot be null or empty");
        }
        // The 255 limit is also passed to the exception so callers can report it.
        if (UnicodeUtils.getUnicodeCharacterCount(name) > 255)
        {
            throw new GroupNameLengthExceededException(UserErrorCode.USER_GROUP_INVALID_NAME,
                                                       String.format("Group name '%s' is too long", name), 255);
        }
        if (name.contains("\\"))
        {
            throw new GroupNameInvalidCharacterException(UserErrorCode.USER_GROUP_INVALID_NAME,
                                                         String.format("Group name '%s' contains invalid character", name));
        }
        // String.trim strips all characters up to U+0020, so a leading tab or newline fails this
        // check just as a space does.
        if (!name.trim().equals(name))
        {
            throw new InvalidGroupNameException(UserErrorCode.USER_GROUP_INVALID_NAME,
                                                String.format("Group name '%s' starts or ends with space", name));
        }
    }

    /**
     * Only non-system groups in the local domain can be renamed; the group is looked up in the
     * actor's site, so an id from another site gives NotFoundException.
     */
    @Transactional
    void updateGroupName(IPendingItemsTracker tracker, IAuthenticatedUser user, int groupId, String groupName)
    {
        validateGroupName(groupName);

        m_logger.info(String.format("update group name, Group id: '%d', with name: '%s'", groupId, groupName));

        // load the group object
        Group groupEntity = m_groupDao.findBySiteAndId(user.getSiteId(), groupId);
        if (groupEntity == null)
        {
            throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND, "Group not found, Group Id: " + groupId);
        }

        if (groupEntity.getIsSystemGroup())
        {
            throw new ForbiddenOperationException(
                UserErrorCode.USER_CANNOT_RENAME_SYSTEM_GROUP,
                "System group cannot be renamed, Group Id: " + groupId);
        }

        if (!groupEntity.isLocalGroup())
        {
            throw new ForbiddenOperationException(
                UserErrorCode.USER_CANNOT_RENAME_NON_LOCAL_GROUP,
                "Active Directory group cannot be renamed, Group Id: " + groupId);
        }

        // If update to new name, make sure new name doesn't exist
        if (groupEntity.getName().equalsIgnoreCase(groupName))
        {
            // Only the case of the name may change here
            if (groupEntity.getName().equals(groupName))
            {
                // No point to set the name again
                m_logger.info("No action is taken for updating group with the same name, Group Id: " + groupId);
                // An identical name returns before the audit and index steps, so nothing is
                // recorded.
                return;
            }
        }
        else
        {
            // Name is changed, let's make sure it's not taken to guarantee one group with the same name on a site
            int localDomainId = m_domainDao.getLocalDomain().getId();
            // Reached only when the names differ ignoring case. A case-only rename such as "sales"
            // to "Sales" skips this check, because the case-insensitive lookup would find this
            // same group and throw.
            verifyGroupNameAvailable(groupName, localDomainId, user.getSiteId());
        }

        // Now it's time to do the update
        groupEntity.setName(groupName);

        String domainName = groupEntity.getDomainName();
        // Built after setName, so the audit entry carries the new fully qualified name.
        IGroup iGroup = new GroupImpl(groupEntity, m_groupService.constructFullyQualifiedName(domainName, groupEntity.getName()));
        m_userAuditingService.auditUpdateGroupName(user.getUserId(), iGroup);
        tracker.scheduleForIndexing(SearchIndexEntityType.GROUP, IPendingSearchUpdate.IndexOperation.UPDATE, groupId);
    }

    /**
     * Validates the requested role and mode with the precheck before changing anything. It then
     * updates the role if it differs and, only while LicenseUponLogin is active, the grant license
     * mode. Example: feature on, local group, UNLICENSED and null mode passes the precheck and
     * sets the role to UNLICENSED. Then the local-and-unlicensed branch clears both fields, so the
     * group ends with a null role and null mode.
     */
    @Transactional
    void updateGroupMinimumSiteRole(IPendingItemsTracker tracker,
                                    IAuthenticatedUser user,
                                    int groupId,
                                    SiteRole minimumSiteRole,
                                    GrantLicenseMode grantLicenseMode)
    {
        // Load the group object
        Group groupEntity = m_groupDao.findBySiteAndId(user.getSiteId(), groupId);
        if (groupEntity == null)
        {
            throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND, "Group not found for Group Id: " + groupId);
        }
        m_logger.info(String.format("Update group minimum site role, Group Name: '%s' Group id: '%d' with site role: '%s'",
                                    groupEntity.getName(), groupId, minimumSiteRole));

        // Tracks whether any field changed, so the group is reindexed only when something was
        // updated.
        boolean groupUpdated = false;

        // Update minimum site role
        SiteRole currentMinimumSiteRole = groupEntity.getMinimumSiteRole();
        updateGroupMinSiteRolePrecheck(minimumSiteRole, grantLicenseMode, groupEntity);
        // Objects.equals treats two null roles as equal and does not throw when either side is
        // null.
        if (Objects.equals(minimumSiteRole, currentMinimumSiteRole))
        {
            m_logger.info(String.format("Group id '%d' already has the minimum site role '%s'. No change.",
                                        groupId, minimumSiteRole));
        }
        else
        {
            groupEntity.setMinimumSiteRole(minimumSiteRole);
            groupUpdated = true;
            m_logger.info(String.format("Group id '%d' was updated with the minimum site role '%s' from '%s'",
                                        groupId, minimumSiteRole, currentMinimumSiteRole));
        }

        // Update grant license mode if the feature is on
        boolean isLicenseUponLoginFeatureActive = m_featureActivationService.isFeatureActive("LicenseUponLogin");
        if (isLicenseUponLoginFeatureActive)
        {
            GrantLicenseMode currentGrantLicenseMode = groupEntity.getGrantLicenseMode();
            // A null requested mode never counts as unchanged, so with the feature on it always
            // reaches the update branch and marks the group updated, even if the stored mode is
            // already null.
            if (grantLicenseMode != null && grantLicenseMode.equals(currentGrantLicenseMode))
            {
                m_logger.info("Group id '{}' already has the grant license mode '{}'. No change.",
                              groupId, grantLicenseMode);
            }
            else
            {
                // For a local group set to UNLICENSED, the mode and also the role just assigned
                // above are cleared to null.
                if (groupEntity.isLocalGroup() && SiteRole.UNLICENSED.equals(minimumSiteRole))
                {
                    groupEntity.setGrantLicenseMode(null);
                    groupEntity.setMinimumSiteRole(null);
                }
                else
                {
                    groupEntity.setGrantLicenseMode(grantLicenseMode);
                }
                groupUpdated = true;
                m_logger.info("Group id '{}' was updated with the grant license mode '{}' from '{}'",
                              groupId, groupEntity.getGrantLicenseMode(), currentGrantLicenseMode);
            }
        }
        if (groupUpdated)
        {
            tracker.scheduleForIndexing(SearchIndexEntityType.GROUP, IPendingSearchUpdate.IndexOperation.UPDATE, groupId);
        }
    }

    /**
     * Accepts or rejects a role and mode pair in one of three branches, chosen by the mode, and
     * throws InvalidParameterException with that branch's message. With the feature on, a null
     * mode with any role other than null or UNLICENSED fails. UNLICENSED with ON_LOGIN fails.
     * ON_SYNC on a local group fails, while any other mode with any other role passes.
     */
    void updateGroupMinSiteRolePrecheck(SiteRole minimumSiteRole,
                                        GrantLicenseMode grantLicenseMode,
                                        Group groupEntity)
    {
        // Validation
        boolean isValid = true;
        // The message is only thrown when isValid ends false; each branch overwrites it with its
        // own text.
        String errorMessage = "";
        if (grantLicenseMode == null)
        {
            // Without a grant license mode, any minimum site role is accepted while license upon login is off;
            // otherwise the minimum site role must be null or unlicensed.
            isValid = !m_featureActivationService.isFeatureActive("LicenseUponLogin") || minimumSiteRole == null || minimumSiteRole.equals(SiteRole.UNLICENSED);

            errorMessage = String.format(
                "Minimum site role '%s' is not null or unlicensed. Thus GrantLicenseMode can't be null either",
                minimumSiteRole);
        }
        else if (minimumSiteRole.equals(SiteRole.UNLICENSED))
        {
            // An unlicensed minimum site role cannot be combined with granting the license on login
            isValid = !grantLicenseMode.equals(GrantLicenseMode.ON_LOGIN);
            errorMessage = "Can't set unlicensed site role when GrantLicenseMode is not null";
        }
        else
        {
            // When we have grant license mode, local group cannot be "on sync"
            isValid = !grantLicenseMode.equals(GrantLicenseMode.ON_SYNC) || !groupEntity.isLocalGroup();
            errorMessage = "Local group can't have on_sync as grant license mode";
        }

        if (!isValid)
        {
            throw new InvalidParameterException(GroupErrorCode.INVALID_GRANT_LICENSE_MODE, errorMessage);
        }
    }

    /**
     * Use this for verification that a new group name is allowed. Note that this is a
     * case-insensitive check.
     *
     * @throws AlreadyExistsException if the group name is already taken.
     */
    @Transactional
    void verifyGroupNameAvailable(String groupName, int domainId, int siteId)
    {
        // Matches the name case-insensitively within one domain and site; the exception message
        // includes the id of the group that already holds the name.
        Group group = m_groupDao.findByCaseInsensitiveNameAndDomain(groupName, domainId, siteId);
        if (group != null)
        {
            throw new AlreadyExistsException(
                UserErrorCode.USER_GROUP_WITH_NAME_ALREADY_EXISTS,
                    String.format(
                        "Cannot create group name '%s' with domain id '%d' on site id '%d', same as group id '%d'",
                        groupName, domainId, siteId, group.getId()
                    )
            );
        }
    }

    /**
     * Filter out unnecessary Group users to add
     * @param userIds all the user ids to be added to group and addToGroupIdSet
     * @param addToGroupIdSet groups to be added to
     * @return Map of groups for adding to mapped to a set of user ids for each group id
     */
    private Map<Integer, Set<Integer>> filterGroupUsersToAdd(Set<Integer> userIds, Set<Integer> addToGroupIdSet)
    {
        // Builds a map from each target group to the users it still needs. For example, users
        // {1,2,3} with group 10 holding {2} and group 11 holding {1,2,3} gives {10: {1,3}}, and
        // group 11 is left out.
        Map<Integer, Set<Integer>> existingUserMembershipsOnGroupsToAdd = m_groupUserDao.getUserIdsForGroups(addToGroupIdSet, userIds);
        Map<Integer, Set<Integer>> groupsUsersToAdd = new HashMap<Integer, Set<Integer>>();

        for (int groupId : addToGroupIdSet)
        {
            Set<Integer> usersAlreadyInGroup = existingUserMembershipsOnGroupsToAdd.get(groupId);
            // When the DAO returns no members for a group, every requested user is added; this
            // same userIds set object is then shared by each such group's map entry.
            Set<Integer> usersToAddForGroup = userIds;
            if (usersAlreadyInGroup != null)
            {
                m_logger.debug(String.format("'%d' users already exists in group '%d'.", usersAlreadyInGroup.size(), groupId));
                // If the users are already in the group, don't bother trying to add them again
                usersToAddForGroup = Sets.difference(userIds, usersAlreadyInGroup);
            }

            // Groups left with no users are omitted, so callers can treat the map's keys as the
            // groups that actually change.
            if (!usersToAddForGroup.isEmpty())
            {
                m_logger.debug(String.format("Adding '%d' users to group '%d'.", usersToAddForGroup.size(), groupId));
                groupsUsersToAdd.put(groupId, usersToAddForGroup);
            }
        }
        return groupsUsersToAdd;
    }

    @Transactional
    private void auditGroupUsersMembership(IAuthenticatedUser actor,
                                           Set<Integer> userIds,
                                           Set<Integer> allReferencedGroupIds,
                                           Map<Integer, Set<Integer>> groupUsersAdded,
                                           Map<Integer, Set<Integer>> groupUsersRemoved)
    {
        Collection<IUser> users = CheckedExceptionHandler.wrapUserVisibilityException(
            () -> m_userService.getUsersForIds(actor, userIds));
        List<Group> groupsAffected = m_groupDao.findAllByIds(allReferencedGroupIds);

        Map<Integer, IUser> userIdToUsers = new HashMap<Integer, IUser>();
        for (IUser user: users)
        {
            userIdToUsers.put(user.getId(), user);
        }

        // Groups are indexed by id so each group in the additions map can be turned into an IGroup
        // with its fully qualified name. The addition keys come from addToGroupIdSet, which is
        // part of allReferencedGroupIds.
        Map<Integer, Group> groupIdToGroups = new HashMap<Integer, Group>();
        for (Group group: groupsAffected)
        {
            groupIdToGroups.put(group.getId(), group);
        }

        // Only groups that received new members are audited here; each gets one bulk entry with
        // exactly the user ids that were added to it.
        for (int groupId: groupUsersAdded.keySet())
        {
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug(String.format("Auditing user '%d' adding '%d' users to group '%d'.", actor.getUserId(), groupUsersAdded.get(groupId).size(), groupId));
            }
            Group group = groupIdToGroups.get(groupId);
            IGroup iGroup = new GroupImpl(group, m_groupService.constructFullyQualifiedName(group.getDomainName(), group.getName()));
            m_userAuditingService.auditBulkCreateGroupUsers(actor.getUserId(), iGroup, groupUsersAdded.get(groupId));
        }
    }
}
