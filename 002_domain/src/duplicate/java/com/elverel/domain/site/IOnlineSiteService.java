package com.elverel.domain.site;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 *  The <tt>OnlineSiteService</tt> contains methods for working with Sites.
 */
public interface IOnlineSiteService {

    /**
     * Identifies the site by numeric id, whereas the SAML service's updateSiteLuid is keyed by the
     * old LUID.
     */
    void updateSiteLuid(IAuthenticatedUser currentUser, int siteId, String newsiteLuid);
}
