// Stand-in for the outside SAML library: tells whether single logout is offered to a user.
package com.elverel.samlauthentication.shared;

import com.elverel.domain.user.IAuthenticatedUser;

public interface ISAMLSingleLogoutAvailabilityService
{
    boolean isSingleLogoutEnabled(IAuthenticatedUser user);
}
