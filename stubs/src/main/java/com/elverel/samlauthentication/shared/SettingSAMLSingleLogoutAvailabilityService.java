// Stand-in for the outside SAML library: single logout is offered to every user when the setting
// wgserver.saml.logout.enabled is on.
package com.elverel.samlauthentication.shared;

import com.elverel.domain.user.IAuthenticatedUser;
import com.tableau.core.config.IAppConfig;

import org.springframework.stereotype.Component;

@Component
public class SettingSAMLSingleLogoutAvailabilityService implements ISAMLSingleLogoutAvailabilityService
{
    private final IAppConfig m_app;

    public SettingSAMLSingleLogoutAvailabilityService(IAppConfig app)
    {
        m_app = app;
    }

    @Override
    public boolean isSingleLogoutEnabled(IAuthenticatedUser user)
    {
        return m_app.getBool("wgserver.saml.logout.enabled");
    }
}
