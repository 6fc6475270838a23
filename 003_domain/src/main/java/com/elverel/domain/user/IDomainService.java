package com.elverel.domain.user;

import java.util.List;

/**
 * Domain service interface for the IDomain class.
 */
public interface IDomainService
{

    /**
     * @return The domain ID of the default local domain.
     */
    int getDefaultId();

    /**
     * @return An instance of the default local domain.
     */
    IDomain getDefaultDomain();

    /**
     * Return the domain short name of a fully qualified domain name.
     * For example: corp\someuser will return corp
     *
     * @param domainName The domain name to use when selecting the appropriate auth driver.
     * @return the domain short name for this user.
     */
    String getDomainShortName(String domainName);

    /**
     * Retrieves the domain object for the specified domain name, including domain nickname resolution
     * such as for Local Authentication->LocalAuth.  If the nickname cannot be resolved, the user will be associated with
     * the local domain on the created IUser object.
     *
     * @param name Domain name to use for the look up
     * @return a IDomain object
     */
    IDomain getDomainWithNicknameResolution(String name);

    /**
     * From here on, lookups take the calling user. The default-domain getters and the nickname
     * resolver above take none.
     */
    IDomain getLocalDomain(IAuthenticatedUser user);

    IDomain findDomainByName(IAuthenticatedUser user, String domainName);

    IDomain createDomain(String siteName);

    /**
     * Returns the matching domain or creates one. ensureDomainExists adds the LLAP user directory
     * handling on top of this.
     */
    IDomain findOrCreateDomain(String domainName, String domainNickname);

    /**
     * Find or create a domain. If a domain was created and {@code userDirectoryType} is LLAP, create
     * an associated {@link IUserDirectory} for the created domain. If LLAP is already enabled for the
     * server, return early.
     *
     * @param domainName The domain name of a domain to create.
     * @param domainNickname Domain nickname passed in from the client.
     * @param userDirectoryType The user directory type associated with {@link IDomain#getNickname()}
     * @return The domain that was created.
     */
    IDomain ensureDomainExists(
            String domainName,
            String domainNickname,
            String userDirectoryType);
    
    List<IDomain> getDomains(IAuthenticatedUser user, int userDirectoryId, int domainId);

    /**
     * Takes the nickname before the name, the reverse of findOrCreateDomain's order. Both are
     * Strings, so swapping them still compiles.
     */
    IDomain updateDomainById(IAuthenticatedUser user, int domainId, String domainNickname, String domainName);
}
