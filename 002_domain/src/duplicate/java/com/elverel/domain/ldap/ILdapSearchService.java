package com.elverel.domain.ldap;

public interface ILdapSearchService {

    /**
     * gets existing user with DN
     */
    public ILdapUser findUser(String distinguishedName);

    /**
     * finds existing user with given name, domain value and password.
     */
    public ILdapUser findUser(String username, String domainName, String password);

    /**
     * Looks up by DN, like the single-argument findUser.
     */
    public ILdapGroup findGroup(String distinguishedName);

    /**
     * Takes the same filter argument as countUsers; findGroups and countGroups pair the same way.
     */
    public ILdapUserIterable findUsers(String filter);

    public long countUsers(String filter);

    public ILdapGroupIterable findGroups(String filter);

    public long countGroups(String filter);

    /**
     * @param distinguishedName user DN
     */
    public ILdapGroupIterable getGroupsOfUser(String distinguishedName);

    /**
     * Takes a user DN, whereas countUsersInGroup takes a group DN.
     */
    public long countGroupsOfUser(String distinguishedName);

    /**
     * @param distinguishedName group DN
     */
    public ILdapUserIterable getUsersOfGroup(String distinguishedName);

    public long countUsersInGroup(String distinguishedName);

    /**
     * Returns int, unlike the other counts, which return long.
     */
    public int countNestedUsersInGroup(String groupDn);

    /**
     * Visit all users in the given group.
     * @param groupDn group DN
     * @param visitor visitor to process all users
     */
    public void visitUsersInGroup(String groupDn, ILdapUsersInGroupVisitor visitor);

    /**
     * finds existing user with given name, domain value + their password.
     */
    public ILdapUser findUserUsingCredentials(String relativeDistinguishedName, String password, String distinguishedName);

}
