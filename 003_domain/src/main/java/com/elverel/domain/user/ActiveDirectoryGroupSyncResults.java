/*
 * Plain mutable holder whose public counters start at zero and are changed directly by the code
 * running the sync; it has no accessors or checks.
 */
package com.elverel.domain.user;

import com.elverel.domain.exceptions.DomainException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts of one Active Directory group sync or import, and the failures by distinguished name.
 */
public class ActiveDirectoryGroupSyncResults
{
    public String groupName;
    public int countOfUsersInActiveDirectoryGroup;
    public int countOfUsersProcessed;
    public int countOfUsersAddedToSite;
    public int countOfUsersAddedToGroup;
    public int countOfUsersRemovedFromGroup;
    public int countOfUsersInformationUpdated;
    public int countOfUsersSiteRoleUpdated;
    public int countOfUsersUnlicensed;
    public int countOfUsersWithInsufficientLicenses;
    public int countOfUsersSkipped;
    /**
     * Insertion-ordered, so failures read back in the order they were recorded; a second failure
     * under the same key replaces the first.
     */
    public final Map<String, DomainException> exceptions = new LinkedHashMap<>();
}
