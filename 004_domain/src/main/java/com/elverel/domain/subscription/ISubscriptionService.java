package com.elverel.domain.subscription;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 * The e-mail subscriptions of site users to views and workbooks.
 */
public interface ISubscriptionService {
    void deleteByUser(IAuthenticatedUser user, int userId);
}
