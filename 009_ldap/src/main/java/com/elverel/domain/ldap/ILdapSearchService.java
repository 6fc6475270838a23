package com.elverel.domain.ldap;

/**
 * Directory lookups for users and groups, by name, search criteria or membership. Each count
 * method takes the same argument as its matching find or membership method and returns a number
 * instead of objects.
 */
public interface ILdapSearchService {

    ILdapUser findUser(String username);

    /**
     * Overload that identifies the user by netbios name, sAMAccountName and the user's certificate
     * (its userCertificate value) instead of a single username string.
     */
    ILdapUser findUser(String netbiosName, String samAccountName, byte[] userCertificate);

    /**
     * Attempt to log on as given credentials
     *
     * @param netbiosName
     *            an ID for the principal requiring authentication.
     * @param password
     *            password or proof of identity belonging to the principal being logged in.
     */
    ILdapUser logonUser(String netbiosName, String password);

    ILdapGroup findGroup(String groupIdentifier);

    ILdapUserIterable findUsers(String searchCriteria);

    long countUsers(String searchCriteria);

    ILdapGroupIterable findGroups(String searchCriteria);

    long countGroups(String searchCriteria);

    /** Gets the groups of a user but finds by the username on the user if you have only the username */
    ILdapGroupIterable getGroupsOfUser(String username);

    long countGroupsOfUser(String username);

    /**
     * Gets the users of a group. This is merged from direct members and member ranges if range retrieval support is on,
     * else only direct members got from making a query on the member attribute.
     * 
     */
    ILdapUserIterable getUsersOfGroup(String groupUniqueIdentifier);

    long countUsersInGroup(String groupIdentifier);

    int countNestedUsersInGroup(String groupIdentifier);

    void visitUsersInGroup(String groupName, ILdapUsersInGroupVisitor visitor);

    /**
     * A money method doing user authentication exactly how the user expects it: queries the user for the domain format
     * (up, nb, dns) determined by the domainToSearch, filters it by username and password.
     */
    ILdapUser findUserUsingCredentials(String username, String netbiosName, String password);

    /**
     * Finds user based on the legacy_identity_information Tableau property
     */
    ILdapUserIterable findUsersBasedOnLegacyIdentityInformation(String username, String netbiosName);
}
