/*
 * Counters and name sets that a CSV user deletion fills in as it runs. The fields are public and
 * mutable, and start at zero or empty.
 */
package com.elverel.domain.user;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Tracking structure for deleting users listed in a CSV file.
 */
public class DeleteUsersFromCsvResult
{
    public int processedLineCount = 0;
    public int skippedLineCount = 0;
    public int deletedUsers = 0;

    /**
     * These are hash sets, so a name recorded twice is kept only once.
     */
    public Set<String> unknownUsers = Sets.newHashSet();
    public Set<String> contentOwningUsers = Sets.newHashSet();
    public Set<String> contentOwningUsersWithAllUsersSetToLUL = Sets.newHashSet();
    public Set<String> errorUsers = Sets.newHashSet();
    public Set<Integer> affectedSites = Sets.newHashSet();
}
