/*
 * Site context built around an optional authenticated user. The site LUID and site ID are exposed
 * as Optionals that are empty when no user is set.
 */
package com.elverel.domain.user;

import com.google.common.base.Strings;

import java.util.Optional;

public class AuthenticatedUserSiteContext implements IAuthenticatedRequestContext {
    private IAuthenticatedUser m_authenticatedUser;

    public AuthenticatedUserSiteContext(IAuthenticatedRequestContext authenticatedRequestContext) {
        // Copies the user at construction time; later changes to the source context are not seen
        // here.
        m_authenticatedUser = authenticatedRequestContext.getAuthenticatedUser().orElse(null);
    }

    public AuthenticatedUserSiteContext() {
        m_authenticatedUser = null;
    }

    public void setAuthenticatedUser(IAuthenticatedUser authUser) {
        m_authenticatedUser = authUser;
    }

    @Override
    public Optional<IAuthenticatedUser> getAuthenticatedUser() {
        return Optional.ofNullable(m_authenticatedUser);
    }

    public Optional<String> getSiteLuid() {
        // Empty when there is no user or when the user's LUID is null or empty.
        return getAuthenticatedUser()
            .filter(u -> !Strings.isNullOrEmpty(u.getSiteLuid()))
            .map(IAuthenticatedUser::getSiteLuid);
    }

    public Optional<Integer> getSiteId() {
        // A site ID of 0 is treated as unset, so it also gives an empty result.
        return getAuthenticatedUser()
        .filter(u -> u.getSiteId() != 0)
        .map(IAuthenticatedUser::getSiteId);
    }
}
