/*
 * Works out what a user may do on a site from their site role, and answers both set-based and
 * single-capability checks. Each role maps to fixed allowed and denied capability sets from
 * SiteRoleCapabilities. Those sets are widened by conditional capabilities, which come from a site
 * setting read on behalf of a service process user built for the user's site. System admins skip
 * the role tables entirely. change_permissions and add_tag are also gated on whether the user can
 * query other users. The content-permission members of IAuthorizationService are present only as
 * throwing stubs.
 */
package com.elverel.domain.authorization;

import static com.elverel.domain.authorization.SiteRoleCapabilities.BASIC_USER_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.BASIC_USER_DENIED_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.CREATOR_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.CREATOR_DENIED_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.GUEST_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.GUEST_DENIED_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.INTERACTOR_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.INTERACTOR_DENIED_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.PUBLISHER_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.PUBLISHER_DENIED_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.SITE_ADMIN_CREATOR_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.SITE_ADMIN_CREATOR_DENIED_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.SITE_ADMIN_EXPLORER_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.SITE_ADMIN_EXPLORER_DENIED_CAPABILITIES;
import static com.elverel.domain.authorization.SiteRoleCapabilities.UNLICENSED_CAPABILITIES;

import com.google.common.collect.Sets;
import com.elverel.aspects.RequestMetrics;
import com.elverel.domain.authorization.IPermission.EffectivePermissionReason;
import com.elverel.domain.authorization.IPermission.GranteeType;
import com.elverel.domain.authorization.IPermissionTemplate.TemplateType;
import com.elverel.domain.content.IProject;
import com.elverel.domain.content.IResource;
import com.elverel.domain.content.IResourceName;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ILicensingRole;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SessionlessUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.auth.ISession;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.instrumentation.Instrumentation;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implementation of the IUserCapabilityService, and the IAuthorizationService of the program: the
 * service process user and the site-role checks. The content permission members (resources,
 * templates, projects) belong to content parts that are not in this program and refuse.
 */
@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserCapabilityService implements IUserCapabilityService, IAuthorizationService {

    /**
     * Used only by deletePermissionsAndTemplatesForGrantee, which logs instead of deleting.
     */
    private Logger m_logger = LoggerFactory.getLogger(UserCapabilityService.class);
    /**
     * Constructor-injected and final, so it is the one dependency guaranteed to be set while the
     * constructor runs. It answers the site setting behind the conditional capabilities.
     */
    private final ISiteSettingsService m_siteSettingsService;

    /**
     * Field-injected after construction. It only builds the service process user that
     * canAllUsersSeeOtherUsers passes to the site settings lookup.
     */
    @Autowired
    private IAuthorizationService m_authorizationService;

    /**
     * Resolves sites by id, and the default site, when building service process users.
     */
    @Autowired
    private ISiteService m_siteService;

    /**
     * Read only by userHasLicensedSiteRole(IAuthenticatedUser, int) to load a user by id.
     */
    @Autowired
    private IUserDao m_userDao;

    @Autowired
    public UserCapabilityService(ISiteSettingsService siteSettingsService) {
        this.m_siteSettingsService = siteSettingsService;
    }

    /**
     * Returns the members of inputCaps that the user is granted, as a new mutable HashSet that
     * callers may change freely. Example: an EXPLORER asks for {can_query_other_users}, the role
     * set lacks it, and the site lets all users see other users; the cap comes back through the
     * conditional set. With the setting off, the result is empty.
     */
    public Set<Cap> filterCapsByUser(IUser user, Set<Cap> inputCaps) {
        // Read before the admin check, so for a system admin a null role is never switched on. For
        // anyone else, a null role makes the switch throw NullPointerException.
        final SiteRole siteRole = user.getSiteRole();

        Set<Cap> retSet = Sets.newHashSet();

        // Computed before the admin check, so the site settings lookup runs on every call,
        // including for system admins.
        Set<Cap> conditionalCaps = getConditionalCapabilities(user);

        if (user.isSystemAdmin()) {
            // Intersecting with every Cap value keeps all of inputCaps. Admins therefore get back
            // a copy of exactly what they asked for.
            return Sets.intersection(EnumSet.allOf(Cap.class), inputCaps).copyInto(retSet);
        }
        else {
            // Each role's static set is unioned with the conditional caps and then cut down to the
            // request. copyInto turns the Guava views into a concrete set.
            switch (siteRole) {
                // A role not handled below is counted under an instrumentation meter named after
                // it, then rejected. Adding a SiteRole value therefore needs a case here, in
                // filterDeniedCapsByUser and in siteRoleAllowsCapability.
                default:
                    Instrumentation.meter(String.join(".", "service.authorization", "filterCapsBySiteRole", "unexpectedSiteRole", siteRole.toString()));
                    throw new IllegalStateException("Unexpected site role: " + siteRole);
                case VIEWER:
                    return Sets.intersection(Sets.union(conditionalCaps, BASIC_USER_CAPABILITIES), inputCaps).copyInto(retSet);
                case EXPLORER:
                    return Sets.intersection(Sets.union(conditionalCaps, INTERACTOR_CAPABILITIES), inputCaps).copyInto(retSet);
                case EXPLORER_CAN_PUBLISH:
                    return Sets.intersection(Sets.union(conditionalCaps, PUBLISHER_CAPABILITIES), inputCaps).copyInto(retSet);
                case CREATOR:
                    return Sets.intersection(Sets.union(conditionalCaps, CREATOR_CAPABILITIES), inputCaps).copyInto(retSet);
                case SITE_ADMIN_EXPLORER:
                // SUPPORT_USER deliberately shares the SITE_ADMIN_EXPLORER tables in all three
                // role switches.
                case SUPPORT_USER:
                    return Sets.intersection(Sets.union(conditionalCaps, SITE_ADMIN_EXPLORER_CAPABILITIES), inputCaps).copyInto(retSet);
                case SITE_ADMIN_CREATOR:
                    return Sets.intersection(Sets.union(conditionalCaps, SITE_ADMIN_CREATOR_CAPABILITIES), inputCaps).copyInto(retSet);
                case GUEST:
                    return Sets.intersection(Sets.union(conditionalCaps, GUEST_CAPABILITIES), inputCaps).copyInto(retSet);
                case UNLICENSED:
                    // Unlicensed users get no conditional caps, so the site setting cannot widen
                    // their set.
                    return Sets.intersection(UNLICENSED_CAPABILITIES, inputCaps).copyInto(retSet);
            }
        }
    }

    /**
     * Mirror of filterCapsByUser for denied caps. Here conditional caps are removed from the
     * role's denied set rather than added, so a cap the site setting grants is never reported as
     * denied.
     */
    private Set<Cap> filterDeniedCapsByUser(IUser user) {
        final SiteRole siteRole = user.getSiteRole();
        Set<Cap> conditionalCaps = getConditionalCapabilities(user);

        if (user.isSystemAdmin()) {
            // Admins are denied nothing; an empty EnumSet is returned.
            return EnumSet.noneOf(Cap.class);
        } else {
            switch (siteRole) {
                default:
                    Instrumentation.meter(String.join(".", "service.authorization", "filterCapsBySiteRole", "unexpectedSiteRole", siteRole.toString()));
                    throw new IllegalStateException("Unexpected site role: " + siteRole);
                case UNLICENSED:
                    // Returns the shared constant itself, not a copy, and ignores conditional
                    // caps. Callers must treat the result as read-only.
                    return SiteRoleCapabilities.UNLICENSED_DENIED_CAPABILITIES;
                case VIEWER:
                    // Sets.difference gives an unmodifiable live view. getDeniedCapsByUser copies
                    // it before adding to it.
                    return Sets.difference(BASIC_USER_DENIED_CAPABILITIES, conditionalCaps);
                case EXPLORER:
                    return Sets.difference(INTERACTOR_DENIED_CAPABILITIES, conditionalCaps);
                case EXPLORER_CAN_PUBLISH:
                    return Sets.difference(PUBLISHER_DENIED_CAPABILITIES, conditionalCaps);
                case CREATOR:
                    return Sets.difference(CREATOR_DENIED_CAPABILITIES, conditionalCaps);
                case SITE_ADMIN_EXPLORER:
                case SUPPORT_USER:
                    return Sets.difference(SITE_ADMIN_EXPLORER_DENIED_CAPABILITIES, conditionalCaps);
                case SITE_ADMIN_CREATOR:
                    return Sets.difference(SITE_ADMIN_CREATOR_DENIED_CAPABILITIES, conditionalCaps);
                case GUEST:
                    return Sets.difference(GUEST_DENIED_CAPABILITIES, conditionalCaps);
            }
        }
    }

    /**
     * Delegates entirely to the static table; no conditional caps or query-users gate are applied.
     */
    public Set<Cap> fetchCapsForMetricsAndAdminWorkbooks(IUser user) {
        return SiteRoleCapabilities.fetchCapsForMetricsAndAdminWorkbooks(user);
    }

    /**
     * Returns only the role's static caps from SiteRoleCapabilities. The site-setting conditional
     * caps used by filterCapsByUser are not added here.
     */
    public Set<Cap> fetchCapsForUserSiteRole(IUser user) {
        return SiteRoleCapabilities.fetchStaticCapsForUser(user);
    }

    /**
     * A null site role answers false instead of throwing.
     */
    public boolean userSiteRoleAllowsProjectOwnership(IUser user) {
        final SiteRole siteRole = user.getSiteRole();
        return (siteRole != null)? siteRole.allowsProjectOwnership(): false;
    }

    /**
     * Same null handling as the ownership check: no role means not licensed.
     */
    public boolean userHasLicensedSiteRole(IUser user) {
        final SiteRole siteRole = user.getSiteRole();
        return (siteRole != null)? siteRole.isLicensed(): false;
    }

    /**
     * Determine if a site role supports a certain capability.
     */
    private static boolean siteRoleAllowsCapability(SiteRole siteRole, Cap capability) {
        // Pure static-table lookup with no admin, conditional or query-users handling.
        // userSiteRoleAllowsCapability layers those on top. A null role throws
        // NullPointerException at the switch.
        switch (siteRole) {
            default:
                Instrumentation.meter(String.join(".", "service.authorization", "siteRoleAllowsCapability", "unexpectedSiteRole",  siteRole.toString()));
                throw new IllegalStateException("Unknown case - " + siteRole);
            case VIEWER:
                return BASIC_USER_CAPABILITIES.contains(capability);
            case EXPLORER:
                return INTERACTOR_CAPABILITIES.contains(capability);
            case EXPLORER_CAN_PUBLISH:
                return PUBLISHER_CAPABILITIES.contains(capability);
            case CREATOR:
                return CREATOR_CAPABILITIES.contains(capability);
            case SITE_ADMIN_EXPLORER:
            case SUPPORT_USER:
                return SITE_ADMIN_EXPLORER_CAPABILITIES.contains(capability);
            case SITE_ADMIN_CREATOR:
                return SITE_ADMIN_CREATOR_CAPABILITIES.contains(capability);
            case GUEST:
                return GUEST_CAPABILITIES.contains(capability);
            case UNLICENSED:
                return UNLICENSED_CAPABILITIES.contains(capability);
        }
    }

    public boolean userSiteRoleAllowsCapability(IUser user, Cap capability) {
        // System admins are allowed every capability
        if(user.isSystemAdmin()) {
            return true;
        }

        // Not null-checked here; a null role fails later inside siteRoleAllowsCapability.
        SiteRole siteRole = user.getSiteRole();

        // Changing permissions and tagging require being able to query other users
        if ((capability == Cap.change_permissions || capability == Cap.add_tag) && !canUserQueryOtherUsers(user)) {
            return false;
        }

        // Short-circuits, so the site settings lookup inside getConditionalCapabilities runs only
        // when the static role table says no.
        return siteRoleAllowsCapability(siteRole, capability) || getConditionalCapabilities(user).contains(capability);
    }

    /**
     * Thin adapter that checks the session's user with no further rules.
     */
    public boolean userSiteRoleAllowsCapability(IAuthenticatedUser authUser, Cap capability) {
        return userSiteRoleAllowsCapability(authUser.getUser(), capability);
    }

    /**
     * Builds the denied subset of the requested capabilities in a fresh HashSet. Example: a VIEWER
     * asks for {change_permissions}, the role cannot query other users, and the site setting is
     * off. change_permissions is then added even if the role's denied table does not list it.
     */
    public Set<Cap> getDeniedCapsByUser(IUser user, Set<Cap> capabilities) {
        Set<Cap> allDeniedCaps = filterDeniedCapsByUser(user);
        // Copied into a HashSet because the intersection view cannot take the adds below.
        Set<Cap> deniedCaps = Sets.newHashSet(Sets.intersection(allDeniedCaps, capabilities));

        // Applies the same gate as userSiteRoleAllowsCapability, so the denied result stays
        // consistent with the single-cap check.
        if (!canUserQueryOtherUsers(user)) {
            if (capabilities.contains(Cap.change_permissions)) {
                deniedCaps.add(Cap.change_permissions);
            }

            if (capabilities.contains(Cap.add_tag)) {
                deniedCaps.add(Cap.add_tag);
            }
        }

        return deniedCaps;
    }

    /**
     * Checked in order: admin flag, role table or conditional cap, then the site setting. A
     * non-admin whose role lacks the cap can trigger the site settings lookup twice, once via the
     * conditional caps and once directly.
     */
    public boolean canUserQueryOtherUsers(IUser user) {
       return user.isSystemAdmin()
                || userSiteRoleAllowsCapability(user, Cap.can_query_other_users)
                || canAllUsersSeeOtherUsers(user);
    }

    /**
     * Requires a non-null site role; a null role throws NullPointerException.
     */
    public boolean userIsExplorerOrAbove(IUser user) {
        final SiteRole siteRole = user.getSiteRole();
        return siteRole.isExplorerOrAbove();
    }

    /**
     * Returns a new mutable set on every call. The site-wide "all users can see other users"
     * setting is the only source here, and it contributes can_query_other_users alone.
     */
    private Set<Cap> getConditionalCapabilities(IUser user) {
        Set<Cap> conditionalCaps = Sets.newHashSet();

        if(canAllUsersSeeOtherUsers(user)) {
            conditionalCaps.add(Cap.can_query_other_users);
        }

        return conditionalCaps;
    }

    private boolean canAllUsersSeeOtherUsers(IUser user) {
        // The setting is read as a service process user scoped to the user's own site, not as the
        // user. A site id with no site behind it fails inside getAuthenticatedServiceProcessUser.
        IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser(user.getSiteId());
        return m_siteSettingsService.canAllUsersSeeOtherUsers(serviceProcessUser);
    }

    public IAuthenticatedUser getAuthenticatedServiceProcessUser() {
        // Resolves the default site first, then builds the user the same way as for an explicit
        // site id.
        return getAuthenticatedServiceProcessUser(m_siteService.getDefaultSite().getId());
    }

    public IAuthenticatedUser getAuthenticatedServiceProcessUser(int siteId) {
        ISite site = m_siteService.getSite(siteId);
        // Builds a sessionless identity carrying a ServiceProcessUser for the given site id, plus
        // that site's luid, name and URL namespace.
        return SessionlessUser.create(new ServiceProcessUser(siteId), site.getLuid(), site.getName(), site.getUrlNamespace());
    }

    public boolean isAuthenticatedServiceProcessUser(IAuthenticatedUser user) {
        // A null user counts as not a service process user rather than throwing.
        return user != null && user.isServiceProcessUser();
    }

    /**
     * The acting user is not consulted; only the user loaded by id is checked. An id with no user
     * behind it gives false.
     */
    public boolean userHasLicensedSiteRole(IAuthenticatedUser authUser, int userId) {
        IUser user = UserImpl.getIUser(m_userDao.findById(userId));
        return user != null && userHasLicensedSiteRole(user);
    }

    public String getSiteRoleForLogging(IAuthenticatedUser authUser) {
        // No null guards: a missing user or site role throws NullPointerException.
        return authUser.getUser().getSiteRole().getStrIdentifier();
    }

    /**
     * No permission or template rows are kept in this program (content lives outside it), so
     * there is nothing to delete for the grantee.
     */
    public void deletePermissionsAndTemplatesForGrantee(IAuthenticatedUser currentUser, GranteeType granteeType, int granteeId) {
        m_logger.info("No permissions kept for {} {}", granteeType, granteeId);
    }

    /** Projects are not part of this program, so no user leads or owns one. */
    public boolean isUserProjectLeaderOrProjectOwner(Integer userId) {
        return false;
    }

    /**
     * Each member from here to the end only throws UnsupportedOperationException. Callers reaching
     * them through IAuthorizationService fail at run time, so site-role questions must go through
     * the working methods above.
     */
    @Override public IAuthorizationFilter getPermissibleResourcesFilter(IAuthenticatedUser currentUser, IResource.Type resourceType, List<Cap> caps) { throw new UnsupportedOperationException(); }
    @Override public List<IRole> getRolesInDisplayOrder(IResource.Type resourceType) { throw new UnsupportedOperationException(); }
    @Override public List<ICapability> getCapabilitiesInDisplayOrder(IResource.Type resourceType) { throw new UnsupportedOperationException(); }
    @Override public void deletePermissionsForResource(IAuthenticatedUser currentUser, IResource.Type resourceType, int resourceId) { throw new UnsupportedOperationException(); }
    @Override public ICapability getCapability(Integer capId) { throw new UnsupportedOperationException(); }
    @Override public ICapability getCapability(Cap cap) { throw new UnsupportedOperationException(); }
    @Override public List<ICapability> getAllCapabilities() { throw new UnsupportedOperationException(); }
    @Override public Collection<IPermission> fetchPermissionsForResource(IAuthenticatedUser currentUser, IResource.Type resourceType, int resourceId) { throw new UnsupportedOperationException(); }
    @Override public Collection<IPermission> fetchPermissionsForResources(IAuthenticatedUser currentUser, IResource.Type resourceType, Collection<Integer> resourceIds) { throw new UnsupportedOperationException(); }
    @Override public List<IPermissionTemplate> fetchPermissionTemplatesForProject(IAuthenticatedUser currentUser, TemplateType resourceType, int projectId) { throw new UnsupportedOperationException(); }
    @Override public void setPermissionsForResource(IPendingItemsTracker pendingItems, IAuthenticatedUser currentUser, IResource.Type resourceType, int resourceId, Set<ExplicitPermission> expectedPermissions, Set<ExplicitPermission> newPermissions) { throw new UnsupportedOperationException(); }
    @Override public void setPermissionTemplates(IPendingItemsTracker pendingItems, IAuthenticatedUser currentUser, TemplateType templateType, int projectId, Set<ExplicitPermission> expectedPermissions, Set<ExplicitPermission> newPermissions) { throw new UnsupportedOperationException(); }
    @Override public void createDefaultPermissionsForNewDefaultProject(IAuthenticatedUser currentUser, int projectId, int ownerId) { throw new UnsupportedOperationException(); }
    @Override public void addPermissionsForResource(IPendingItemsTracker pendingItems, IAuthenticatedUser currentUser, IResource.Type resourceType, int resourceId, Set<ExplicitPermission> permissions) { throw new UnsupportedOperationException(); }
    @Override public void addPermissionTemplates(IPendingItemsTracker pendingItems, IAuthenticatedUser currentUser, IProject project, Set<ExplicitPermission> permissions, TemplateType resourceType) { throw new UnsupportedOperationException(); }
    @Override public boolean deletePermissionForResource(IPendingItemsTracker pendingItems, IAuthenticatedUser currentUser, IResource.Type resourceType, int resourceId, ExplicitPermission permissionToDelete) { throw new UnsupportedOperationException(); }
    @Override public IEffectivePermissionsMatrix getEffectivePermissions(IAuthenticatedUser currentUser, List<Integer> granteeIds, IResource.Type resourceType, List<Integer> resourceIds, List<Cap> caps) { throw new UnsupportedOperationException(); }
    @Override public IEffectivePermissionsMatrix getEffectivePermissionTemplates(IAuthenticatedUser currentUser, List<Integer> granteeIds, TemplateType templateType, List<Integer> projectIds) { throw new UnsupportedOperationException(); }
    @Override public boolean userHasCapabilityForResources(Integer userId, IResource.Type resourceType, List<Integer> resourceIds, Integer capabilityId) { throw new UnsupportedOperationException(); }
    @Override public boolean doesUserOwnResourceInProject(IAuthenticatedUser actor, int projectId) { throw new UnsupportedOperationException(); }
    /**
     * Unlike userSiteRoleAllowsCapability, this licensing-role check throws.
     */
    @Override public boolean licensingRoleAllowsCapability(ILicensingRole licensingRole, Cap cap) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, Map<Cap, EffectivePermissionReason>> getUserCapabilitiesForResources(IAuthenticatedUser currentUser, IResource.Type resourceType, List<Integer> resourceIds) { throw new UnsupportedOperationException(); }
    @Override public IAuthenticatedUser impersonateUser(IAuthenticatedUser currentUser, Integer impersonateeUserId) { throw new UnsupportedOperationException(); }
    @Override public IAuthenticatedUser impersonateUserAsSystemAdmin(IAuthenticatedUser systemAdmin, Integer targetUserId, String serverDescription) { throw new UnsupportedOperationException(); }
    @Override public boolean verifyUserCanPublishToProject(IAuthenticatedUser currentUser, int projectId) { throw new UnsupportedOperationException(); }
    @Override public Set<ExplicitPermission> getSupportedContainerPermissions(IAuthenticatedUser currentUser, int containerId, IResource.Type containerType, int grantedResourceId, IResource.Type grantedResourceType) { throw new UnsupportedOperationException(); }
    @Override public void assignPermissionsToContents(IPendingItemsTracker pendingItems, IAuthenticatedUser currentUser, IResource.Type containerType, List<Integer> contentIds, Set<ExplicitPermission> perms) { throw new UnsupportedOperationException(); }
    @Override public List<Integer> getContentIdsWithDifferentPermissionsFromContainer(IAuthenticatedUser currentUser, IResource.Type contentType, int containerId, IResource.Type endGranteeType, List<Integer> endGranteeIds) { throw new UnsupportedOperationException(); }
    @Override public void setDefaultPermissions(IAuthenticatedUser currentUser, int projectId, IResource.Type resourceType, int granteeId, int roleId) { throw new UnsupportedOperationException(); }
    /**
     * The licensing-role filter throws; filterCapsByUser is the working filter.
     */
    @Override public Set<Cap> filterCapsByLicensingRole(boolean isProjectOwner, ILicensingRole licensingRole, Set<Cap> caps) { throw new UnsupportedOperationException(); }
    @Override public Set<Cap> getViewCapsIncludingVizqlCaps() { throw new UnsupportedOperationException(); }
    @Override public boolean doPermissionsMatchTemplates(IAuthenticatedUser currentUser, IResource.Type resourceType, int resourceId, Collection<ExplicitPermission> expectedPermissions) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, IResourceName> fetchSourcePermissionsResources(IAuthenticatedUser user, Set<Integer> resourceIds, IResource.Type type) { throw new UnsupportedOperationException(); }
    @Override public boolean isAdminOrProjectOwnerOrProjectLeader(IAuthenticatedUser currentUser, int currentOwner, int groupId) { throw new UnsupportedOperationException(); }
    @Override public boolean userIsProjectLeaderOfProject(int userId, int groupId) { throw new UnsupportedOperationException(); }
    @Override public void verifyIsAdminOrProjectOwnerOrProjectLeader(IAuthenticatedUser currentUser, IProject project) { throw new UnsupportedOperationException(); }
    @Override public Set<Cap> getCapabilitiesForVizViewing(ISession session, int workbookId, boolean isAdminWorkbook) { throw new UnsupportedOperationException(); }
    /**
     * Only the ILicensingRole overload throws; the IUser overload above delegates to
     * SiteRoleCapabilities and works.
     */
    @Override public Set<Cap> fetchCapsForMetricsAndAdminWorkbooks(ILicensingRole licensingRole) { throw new UnsupportedOperationException(); }
    @Override public void createUserPermission(IPendingItemsTracker pendingItems, AuthorizableType authorizableType, int resourceId, int userId, int capabilityId, boolean allow) { throw new UnsupportedOperationException(); }
    @Override public void createGroupPermission(IPendingItemsTracker pendingItems, AuthorizableType authorizableType, int resourceId, int groupId, int capabilityId, boolean allow) { throw new UnsupportedOperationException(); }
}
