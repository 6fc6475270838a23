package com.elverel.domain.content;

import com.elverel.domain.user.IAuthenticatedUser;

public interface IProjectService {

    /**
     * The numbers of items a project holds.
     */
    interface ContentsCounts {
    }

    IProject getDefaultProject(IAuthenticatedUser user, int siteId);
}
