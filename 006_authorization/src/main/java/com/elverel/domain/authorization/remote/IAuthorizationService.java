/*
 * Declares authorization queries: whether one user holds a capability on one resource, and a
 * matrix of given capabilities across many resources of one type.
 */
package com.elverel.domain.authorization.remote;

import com.elverel.domain.authorization.AuthorizableType;
import com.elverel.domain.authorization.Cap;
import com.elverel.domain.authorization.PermissionsMatrix;

import java.util.Collection;

public interface IAuthorizationService
{
    boolean userHasCapabilityForResource(Integer userId, AuthorizableType resourceType, Integer resourceId, Cap capability);

    /**
     * Unlike the single check, this takes no user id, and all resource ids share the one
     * resourceType.
     */
    PermissionsMatrix getPermissionsMatrix(AuthorizableType resourceType, Collection<Integer> resourceIds, Collection<Cap> capabilities);
}
