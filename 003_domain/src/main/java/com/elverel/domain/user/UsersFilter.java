/*
 * Flags that widen a user query, with static helpers that each test an EnumSet for one flag.
 */
package com.elverel.domain.user;

import java.util.EnumSet;

public enum UsersFilter {
    INCLUDE_HIDDEN_USERS,
    INCLUDE_GUEST,
    INCLUDE_SYSTEM_ADMINS;

    /**
     * A null set throws NullPointerException.
     */
    public static boolean doIncludeHiddenUsers(EnumSet<UsersFilter> usersFilters) {
        return usersFilters.contains(INCLUDE_HIDDEN_USERS);
    }

    public static boolean doIncludeGuestIfEnabled(EnumSet<UsersFilter> usersFilters) {
        return usersFilters.contains(INCLUDE_GUEST);
    }

    public static boolean doIncludeSystemAdmins(EnumSet<UsersFilter> usersFilters) {
        return usersFilters.contains(INCLUDE_SYSTEM_ADMINS);
    }

    /**
     * For example, (true, INCLUDE_GUEST) gives {INCLUDE_GUEST}, and false gives an empty set,
     * never null.
     */
    public static EnumSet<UsersFilter> getSingleFilterOrEmpty(boolean doInclude, UsersFilter usersFilterToInclude) {
        return doInclude
                ? EnumSet.of(usersFilterToInclude)
                : EnumSet.noneOf(UsersFilter.class);
    }
}
