package com.elverel.domain.collections;

import com.elverel.domain.search.ISearchServiceItem;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupService;

/**
 * User data related iterable creation.
 */
public class UserIterables
{
    /**
     * We don't expect any pages to be configured at this size, but it serves as a sanity max instead of growing to infinity
     * if the size isn't configured.
     */
    public static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * Get an iterable that will fetch groups for the given site in a way that supports iterating over them all,
     * and will only require a single group's worth of memory instead of loading the entire collection of groups for the
     * site at once.
     *
     * @param user
     * @param siteId
     * @param groupService
     */
    public static Iterable<IGroup> newGroupsIterable(IAuthenticatedUser user, int siteId,
            IGroupService groupService)
    {
        // Groups are fetched through getGroups one page at a time, DEFAULT_PAGE_SIZE (100) per
        // call, with each call receiving a start position and the page size. Only one page is held
        // at a time, never the whole site's groups. The id extractor is passed to the flattening
        // helper along with the pager.
        return DomainIterableUtil.newFlattenedIterable(
                /* pageSize */ DEFAULT_PAGE_SIZE,
                (start, pageSize) -> groupService.getGroups(user, siteId, start, pageSize),
                ISearchServiceItem::getId);
    }
}
