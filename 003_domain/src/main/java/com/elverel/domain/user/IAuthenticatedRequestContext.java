package com.elverel.domain.user;

import com.tableau.siteisolation.ISiteContext;

import java.util.Optional;

/**
 * Represents an extension of the ISiteContext for providing the authenticated user
 * accessible contextual information stored for the duration of a thread of execution in response
 * to a request that an authenticated user made.
 */
public interface IAuthenticatedRequestContext extends ISiteContext
{
    /**
     * Mutation of contextual state to set the authenticated user
     *
     *
     * @param authenticatedUser set the authenticatedUser to this value
     */
    void setAuthenticatedUser(IAuthenticatedUser authenticatedUser);

    /**
     * Retrieves the authenticatedUser value for this request context.
     *
     * @return the authenticated user associated with this request
     */
    Optional<IAuthenticatedUser> getAuthenticatedUser();

}
