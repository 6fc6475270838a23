package com.elverel.domain.content.customizedviews;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 * The custom views that users save of views.
 */
public interface ICustomizedViewDataService {
    void deleteCustomizedViewsByUser(IAuthenticatedUser user, int userId);

    void deleteUserDefaultCustomizedViewsByUser(IAuthenticatedUser user, int userId);
}
