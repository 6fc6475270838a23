/*
 * Declares one query returning an ordered LinkedList of ISiteLimitedView for a system user. Two
 * flags control whether the previous last login is used and whether an ambiguous site raises
 * AmbiguousSiteException.
 */
package com.elverel.domain.user.auth;

import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.site.ISiteLimitedView;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.exceptions.AmbiguousSiteException;

import java.util.LinkedList;

public interface ILoginSiteOrderService {
    public LinkedList<ISiteLimitedView> getListOfSitesForLoginInOrder(ISystemUser systemUser,
                                                                      boolean usePreviousLastLogin, boolean throwOnAmbiguousSite)
        throws MissingDataException, AmbiguousSiteException;
}
