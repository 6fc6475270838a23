package com.elverel.domain.user;

import com.tableau.siteisolation.ISiteContext;
import com.tableau.siteisolation.ISiteContextProvider;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;

/**
* Implementation of {@link ISiteContextProvider} backed by the authenticated request context.
* Implements best-effort attempts to return site id from the request.
*/
@Component
public class AuthenticatedRequestContextProvider implements ISiteContextProvider {
    private final static Logger LOGGER = LoggerFactory.getLogger(AuthenticatedRequestContextProvider.class);

    private IAuthenticatedRequestContext m_authenticatedRequestContext;

    @Autowired
    public AuthenticatedRequestContextProvider(IAuthenticatedRequestContext authenticatedRequestContext) {
        m_authenticatedRequestContext = authenticatedRequestContext;
    }

    /*
    * True if the current thread in request scope, false otherwise
    */
    private boolean isCurrentThreadInRequestScope() {
        return RequestContextHolder.getRequestAttributes() != null;
    }

    private boolean isAuthenticatedUserSet() {
        return m_authenticatedRequestContext != null && m_authenticatedRequestContext.getAuthenticatedUser().isPresent();
    }

    /**
     * This method returns either an {@link AuthenticatedUserSiteContext} copy of the request context or null.
     * @return
     */
    private IAuthenticatedRequestContext getAuthenticatedRequestContext() {
        // The scope check runs first, so the context is read only on threads bound to a request.
        if (isCurrentThreadInRequestScope() && isAuthenticatedUserSet()) {
            IAuthenticatedRequestContext authReqContext = m_authenticatedRequestContext;
            authReqContext.getAuthenticatedUser().ifPresent(authUser -> {
                LOGGER.trace("Request scope available. Authenticated user ID: {} belonging to site: {}", authUser.getUserId(), authUser.getSiteId());
            });

            // Returns a copy, so callers keep the user after the request ends. Setting a user on
            // the copy leaves the request context unchanged.
            return new AuthenticatedUserSiteContext(authReqContext);
        }
        return null;
    }

    /**
     * Empty outside a request scope or when no user is authenticated.
     */
    public Optional<ISiteContext> getContext() {
        return Optional.ofNullable(getAuthenticatedRequestContext());
    }
}
