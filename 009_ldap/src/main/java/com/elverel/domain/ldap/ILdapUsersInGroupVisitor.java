package com.elverel.domain.ldap;

import com.elverel.domain.exceptions.DomainException;

/**
 * Called back for each member of a group by ILdapSearchService.visitUsersInGroup, nested groups
 * included. A group or user met a second time is not visited again.
 */
public interface ILdapUsersInGroupVisitor {

    /** Returns true to visit the members of this nested group too. */
    boolean traverseNestedGroup(ILdapGroup group);

    void onUser(ILdapUser user);

    /** A nested group already visited (a cycle or a second path to it). */
    void onSkippedGroup(ILdapGroup group);

    void onGroup(ILdapGroup group);

    /** A member entry that cannot be read as a user. */
    void onException(ILdapObject object, LdapUserException exc);

    /** A member whose entry cannot be read. */
    void onException(String distinguishedName, DomainException exc);
}
