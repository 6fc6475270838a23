/*
 * Request-scoped holder of the authenticated user; Spring gives each web request its own instance.
 * The copy constructor takes the user from another context.
 */
package com.elverel.domain.user;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Request-scoped holder of the authenticated user for the current request.
 */
@Component
@RequestScope()
public class AuthenticatedRequestContext extends AuthenticatedUserSiteContext {

    public AuthenticatedRequestContext() {
        super();
    }

    public AuthenticatedRequestContext(IAuthenticatedRequestContext authenticatedRequestContext) {
        super(authenticatedRequestContext);
    }
}
