package com.elverel.domain.authorization;

import com.elverel.domain.authorization.IPermission.EffectivePermissionReason;
import com.elverel.domain.authorization.IPermission.GranteeType;
import com.elverel.domain.authorization.IPermissionTemplate.TemplateType;
import com.elverel.domain.content.IProject;
import com.elverel.domain.content.IResource;
import com.elverel.domain.content.IResource.Type;
import com.elverel.domain.content.IResourceName;
import com.elverel.domain.content.ResourceNotFoundException;
import com.elverel.domain.exception.InvalidCapabilityException;
import com.elverel.domain.exception.PermissionConflictException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ILicensingRole;
import com.elverel.domain.user.auth.ISession;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for Authorization service. Implementations handle authorizing the current user to perform the requested
 * operation. Typically, users are only authorized if they are site-admins or if they are a grantee in a permission
 * granting the authorization. Workgroup grantees need to be expanded to their effective grantees.
 */
public interface IAuthorizationService
{
    /**
     * Returns a filter that limits resources of resourceType to those the user may act on with the
     * listed caps.
     */
    IAuthorizationFilter getPermissibleResourcesFilter(
        IAuthenticatedUser currentUser,
        IResource.Type resourceType,
        List<Cap> caps);

    List<IRole> getRolesInDisplayOrder(IResource.Type resourceType);

    List<ICapability> getCapabilitiesInDisplayOrder(IResource.Type resourceType);

    /**
     * Removes every permission on one resource. Unlike the single-permission methods, this takes
     * no pending-items tracker.
     */
    void deletePermissionsForResource(
        IAuthenticatedUser currentUser,
        IResource.Type resourceType,
        int resourceId);

    /**
     * Clears both permissions and templates granted to one grantee. granteeId is read according to
     * granteeType.
     */
    void deletePermissionsAndTemplatesForGrantee(
        IAuthenticatedUser currentUser,
        GranteeType granteeType,
        int granteeId);

    /**
     * Lookup the capabilities with the given Id. If no capability is found, null is returned.
     */
    ICapability getCapability(Integer capId);

    /**
     * Lookup the capabilities with the given Cap type. If no capability is found, null is returned.
     */
    ICapability getCapability(Cap cap);

    /**
     * Gets all capabilities
     */
    List<ICapability> getAllCapabilities();

    /**
     * Gets all explicit permissions for a resource. The current user should have permission to set permissions for the resource type, which
     * means it should be one of: Administrator, ContentOwner, ProjectLeader, Project Owner.
     *
     * @param resourceType
     * @param resourceId
     * @return the explicit permissions for the given resource
     * @throws PermissionDeniedException if the current user does not have permission to get permissions for the resource
     * @throws ResourceNotFoundException if an invalid resource id is given
     */
    Collection<IPermission> fetchPermissionsForResource(
            IAuthenticatedUser currentUser,
            IResource.Type resourceType,
            int resourceId)
            throws PermissionDeniedException, ResourceNotFoundException;

    /**
     * Gets all explicit permissions for a list of resources. Omits resources for which the current user does not have set permission right.
     *
     * @param resourceType
     * @param resourceIds
     * @return the permissions for the given resources
     */
    Collection<IPermission> fetchPermissionsForResources(
            IAuthenticatedUser currentUser,
            IResource.Type resourceType,
            Collection<Integer> resourceIds);

    /**
     * Gets all permission templates for a project. Omits projects for which the current user does not have set permission right.
     *
     * @param currentUser
     * @param resourceType
     * @param projectId
     * @return the permission templates for the given projects
     */
    List<IPermissionTemplate> fetchPermissionTemplatesForProject(
            IAuthenticatedUser currentUser,
            TemplateType resourceType,
            int projectId)
            throws PermissionDeniedException, ResourceNotFoundException;

    /**
     * Replaces all permissions with the given set.
     *
     * @param pendingItems Tracks items pending deletion when TWB file is uploaded.
     * @param resourceType
     * @param resourceId
     * @param expectedPermissions
     * @param newPermissions
     * @pre user has SetPermissions permission to <containerType, containerId> projectId
     *              OR user is the resource's owner
     * @pre expected permissions list is a subset of permission after
     */
    void setPermissionsForResource(
            IPendingItemsTracker pendingItems,
            IAuthenticatedUser currentUser,
            IResource.Type resourceType,
            int resourceId,
            Set<ExplicitPermission> expectedPermissions,
            Set<ExplicitPermission> newPermissions)
            throws PermissionDeniedException, ResourceNotFoundException;

    /**
     * Replaces all permission templates with the given set.
     *
     * @param pendingItems Tracks items pending deletion when TWB file is uploaded.
     * @param templateType
     * @param projectId
     * @param expectedPermissions
     * @param newPermissions
     * @pre user has SetPermissions permission to <containerType, containerId> projectId
     */
    void setPermissionTemplates(
            IPendingItemsTracker pendingItems,
            IAuthenticatedUser currentUser,
            TemplateType templateType,
            int projectId,
            Set<ExplicitPermission> expectedPermissions,
            Set<ExplicitPermission> newPermissions)
            throws PermissionDeniedException, ResourceNotFoundException;

    /**
     * Creates and sets the default permissions for a newly created project
     *
     * @param currentUser
     * @param projectId
     * @throws PermissionDeniedException
     * @throws ResourceNotFoundException
     */
    void createDefaultPermissionsForNewDefaultProject(
            IAuthenticatedUser currentUser,
            int projectId,
            int ownerId)
            throws PermissionDeniedException, ResourceNotFoundException;

    /**
     * Merge the given permissions with the existing permissions.
     *
     * @param pendingItems Tracks items pending deletion when TWB file is uploaded.
     * @param resourceType
     * @param resourceId
     * @param permissions
     * @throws PermissionDeniedException                     if the current user is not permissioned to create these permissions
     * @throws ResourceNotFoundException                     if an invalid project id or resource id is in the set of permissions
     * @throws InvalidCapabilityException                    if an invalid capability exists in this permission
     * @throws com.elverel.domain.exception.PermissionConflictException      if one of the new permissions conflicts with an existing permission
     */
    void addPermissionsForResource(
            IPendingItemsTracker pendingItems,
            IAuthenticatedUser currentUser,
            IResource.Type resourceType,
            int resourceId,
            Set<ExplicitPermission> permissions)
            throws PermissionDeniedException, ResourceNotFoundException,
            InvalidCapabilityException, PermissionConflictException;

    /**
     * Adds permission templates to a project. If any of the new permission templates conflict with the existing then the method throws.
     *
     * @param pendingItems Tracks items pending deletion when TWB file is uploaded.
     * @param currentUser
     * @param project
     * @param permissions
     * @throws PermissionDeniedException                  if the current user does not have setPermission for the project
     * @throws ResourceNotFoundException                  if an invalid project id or workbook id is in the set of permissionTemplates
     * @throws InvalidCapabilityException                 if an invalid capability exists in this permission
     * @throws PermissionConflictException                if one of the new permissions conflicts with an existing permission
     */
    void addPermissionTemplates(
            IPendingItemsTracker pendingItems,
            IAuthenticatedUser currentUser,
            IProject project,
            Set<ExplicitPermission> permissions,
            TemplateType resourceType)
            throws PermissionDeniedException,
            ResourceNotFoundException,
            InvalidCapabilityException,
            PermissionConflictException;

    /**
     * Deletes a permission record for the resource described by the given parameters.
     *
     * @param pendingItems Tracks items pending deletion when TWB file is uploaded.
     * @param resourceType
     * @param resourceId
     * @param permissionToDelete
     * @throws PermissionDeniedException if the current user is not permissioned to delete these permissions
     */
    boolean deletePermissionForResource(
            IPendingItemsTracker pendingItems,
            IAuthenticatedUser currentUser,
            IResource.Type resourceType,
            int resourceId,
            ExplicitPermission permissionToDelete)
            throws PermissionDeniedException;

    /**
     * Gets effective permissions for a particular set of grantees on a resourceType. Throws if the user does not have read permissions to the
     * resourceType.
     *
     * @param currentUser
     * @param granteeIds
     * @param resourceType
     * @param resourceIds
     * @param caps
     * @return matrix of permissions
     */
    IEffectivePermissionsMatrix getEffectivePermissions(
            IAuthenticatedUser currentUser,
            List<Integer> granteeIds,
            IResource.Type resourceType,
            List<Integer> resourceIds,
            List<Cap> caps);

    /**
     * Gets effective permission templates for a particular set of grantees on a resourceType. Throws if the user does not have
     * read permissions to the resourceType.
     *
     * @return matrix of permission templates
     * @param currentUser
     * @param granteeIds
     * @param templateType
     * @param projectIds
     */
    IEffectivePermissionsMatrix getEffectivePermissionTemplates(
            IAuthenticatedUser currentUser,
            List<Integer> granteeIds,
            TemplateType templateType,
            List<Integer> projectIds)
        throws PermissionDeniedException, ResourceNotFoundException;

    /**
     * For a given list of resource ids and resource type, and user id
     * return true if the user has the specified capability by virtue of
     * a grant or a template on any of the supplied resources
     *
     * @param userId
     * @param resourceType
     * @param resourceIds
     * @param capabilityId
     * @return true if the user has the capability on any of the supplied resources
     */
    boolean userHasCapabilityForResources(
            Integer userId,
            IResource.Type resourceType,
            List<Integer> resourceIds,
            Integer capabilityId);

    /**
     * Tells whether this user is the service process user that getAuthenticatedServiceProcessUser
     * hands out.
     */
    boolean isAuthenticatedServiceProcessUser(IAuthenticatedUser user);

    /**
     * Takes a bare user id rather than an authenticated user, so any user can be checked.
     */
    boolean isUserProjectLeaderOrProjectOwner(Integer userId);

    /**
     * The actor is checked for owning content inside the project, not for owning the project
     * itself.
     */
    boolean doesUserOwnResourceInProject(IAuthenticatedUser actor, int projectId);

    /**
     * Checks the licensing role alone, with no resource or explicit permission involved.
     */
    boolean licensingRoleAllowsCapability(ILicensingRole licensingRole, Cap cap);

    /**
     * Gets all explicit and effective permissions for a while on a set of resources. Omits resources for which
     * the current user does not have admin/distribute cap.
     */
    Map<Integer, Map<Cap, EffectivePermissionReason>> getUserCapabilitiesForResources(
            IAuthenticatedUser currentUser,
            IResource.Type resourceType,
            List<Integer> resourceIds);

    /**
     * Fetch the impersonated process user using the supplied configuration for the supplied site
     */
    public IAuthenticatedUser getAuthenticatedServiceProcessUser();

    /**
     * Site-specific overload of the no-argument form above.
     */
    public IAuthenticatedUser getAuthenticatedServiceProcessUser(int siteId);

    boolean userSiteRoleAllowsCapability(IAuthenticatedUser authUser, Cap capability);

    boolean userHasLicensedSiteRole(IAuthenticatedUser authUser, int userId);

    /**
     * The signed-in user's site role, as written to sign-in events.
     */
    String getSiteRoleForLogging(IAuthenticatedUser authUser);

    /**
     * currentUser requests the impersonation, and the result acts as impersonateeUserId.
     */
    IAuthenticatedUser impersonateUser(
            IAuthenticatedUser currentUser,
            Integer impersonateeUserId);

    /**
     * System-admin variant of impersonateUser; serverDescription travels with the target user.
     */
    IAuthenticatedUser impersonateUserAsSystemAdmin(
            IAuthenticatedUser systemAdmin,
            Integer targetUserId,
            String serverDescription);

    /**
     * Answers with a boolean, whereas verifyIsAdminOrProjectOwnerOrProjectLeader returns nothing.
     */
    boolean verifyUserCanPublishToProject(IAuthenticatedUser currentUser, int projectId);

    /**
     * Container and granted resource each carry their own id and type, so the same container can
     * be asked about different kinds of content.
     */
    Set<ExplicitPermission> getSupportedContainerPermissions(
            IAuthenticatedUser currentUser,
            int containerId,
            Type containerType,
            int grantedResourceId,
            Type grantedResourceType);

    /**
     * Applies one permission set to every listed content id, with the tracker recording pending
     * items as in the other write methods.
     */
    void assignPermissionsToContents(
            IPendingItemsTracker pendingItems,
            IAuthenticatedUser currentUser,
            Type containerType,
            List<Integer> contentIds,
            Set<ExplicitPermission> perms);

    /**
     * Finds content in the container whose permissions differ from the container's, limited to the
     * given end grantees.
     */
    List<Integer> getContentIdsWithDifferentPermissionsFromContainer(
            IAuthenticatedUser currentUser,
            Type contentType,
            int containerId,
            Type endGranteeType,
            List<Integer> endGranteeIds);

    /**
     * Sets a single grantee's role on the project's defaults for one resource type. It takes no
     * pending-items tracker.
     */
    void setDefaultPermissions(
            IAuthenticatedUser currentUser,
            int projectId,
            IResource.Type resourceType,
            int granteeId,
            int roleId);

    /**
     * Filters the given caps by licensing role, with project ownership as a second input that can
     * change the result.
     */
    Set<Cap> filterCapsByLicensingRole(
            boolean isProjectOwner,
            ILicensingRole licensingRole,
            Set<Cap> caps);

    /**
     * Takes no arguments, so the set does not depend on user or resource.
     */
    Set<Cap> getViewCapsIncludingVizqlCaps();

    /**
     * Compares a resource's permissions with an expected collection rather than reading them back
     * to the caller.
     */
    boolean doPermissionsMatchTemplates(
            IAuthenticatedUser currentUser,
            Type resourceType,
            int resourceId,
            Collection<ExplicitPermission> expectedPermissions);

    /**
     * The result is keyed by resource id, with the resource's name as the value.
     */
    Map<Integer, IResourceName> fetchSourcePermissionsResources(
            IAuthenticatedUser user,
            Set<Integer> resourceIds,
            Type type);

    /**
     * The parameter named groupId is the only project argument here and in
     * userIsProjectLeaderOfProject; currentOwner is passed in by the caller rather than looked up.
     */
    boolean isAdminOrProjectOwnerOrProjectLeader(
            IAuthenticatedUser currentUser,
            int currentOwner,
            int groupId);

    boolean userIsProjectLeaderOfProject(int userId, int groupId);

    /**
     * Returns void, so a failed check can only surface as an exception. It takes the project
     * object, not an id.
     */
    void verifyIsAdminOrProjectOwnerOrProjectLeader(IAuthenticatedUser currentUser,
            IProject project);

    /**
     * Caps come from the session and workbook id; isAdminWorkbook flags the workbook as an admin
     * workbook.
     */
    Set<Cap> getCapabilitiesForVizViewing(ISession session, int workbookId, boolean isAdminWorkbook);

    /**
     * Depends only on the licensing role, with no workbook or user argument.
     */
    Set<Cap> fetchCapsForMetricsAndAdminWorkbooks(ILicensingRole licensingRole);
    
    /**
     * Writes one user grant directly; allow picks grant or deny. There is no acting-user argument,
     * so no caller check is possible from the arguments.
     */
    void createUserPermission(IPendingItemsTracker pendingItems,
            AuthorizableType authorizableType,
            int resourceId,
            int userId,
            int capabilityId,
            boolean allow);

    /**
     * Group counterpart of createUserPermission, with the same argument order.
     */
    void createGroupPermission(IPendingItemsTracker pendingItems,
            AuthorizableType authorizableType,
            int resourceId,
            int groupId,
            int capabilityId,
            boolean allow);

}
