package com.elverel.domain.content.views;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 * The views that users share with others.
 */
public interface ISharedViewContentService {
    void deleteSharedViewsByUser(IAuthenticatedUser user, int userId);
}
