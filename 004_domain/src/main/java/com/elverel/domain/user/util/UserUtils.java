package com.elverel.domain.user.util;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.auth.IdentityUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;

/**
 * Provides common utilities for possibly domain qualified usernames.
 */
public abstract class UserUtils
{
    /**
     * Adds "local" domain to Local Users and leaves Active Directory users as-is
     * @param username User name.
     * @return User name with "local" domain prefix.
     */
    public static String addLocalDomainToUsername(String username)
    {
        // A name already carrying the local domain, as a "local\" prefix or an "@local" suffix, is
        // returned unchanged, so calling this twice never doubles the prefix. A null name throws.
        if(username.startsWith("local\\") || username.endsWith("@local"))
        {
            return username;
        }
        // Every other name gets the prefix, for example "bob" becomes "local\bob".
        return "local\\" + username;
    }

    /**
     * Normalizes a (fully qualified) active directory path name using the given normalization function.
     * @param possiblyQualifiedUsername name that might or might not have a domain prefix already.
     * @param domainNormalizer function to use to normalize the domain name into the path.
     */
    public static String normalizeDomainString(String possiblyQualifiedUsername, Function<String, String> domainNormalizer)
    {
        //Check whether this is an Active Directory pattern username
        final Matcher domainMatcher = IdentityUtils.ACTIVE_DIRECTORY_DOMAIN_TOKENIZER.matcher(possiblyQualifiedUsername);
        // matches() requires the whole name to fit the tokenizer. Group 1 is taken as the domain
        // and group 2 as the user name. A name that does not fit is returned unchanged, and the
        // normalizer is not called.
        if (domainMatcher.matches())  
        {
            final String userName = domainMatcher.group(2);
            final String domainName = domainMatcher.group(1);
            final String normalizedDomainName = domainNormalizer.apply(domainName);

            return constructFullyQualifiedName(normalizedDomainName, userName);
        }

        return possiblyQualifiedUsername;
    }

    /**
     * Constructs a Fully qualified name using separated username and domain.
     * @param domainName Domain name.
     * @param userName User name.
     * @return Fully qualified name.
     */
    public static String constructFullyQualifiedName(String domainName, String userName)
    {
        // A null or empty domain yields the bare user name with no leading backslash. For example,
        // ("corp", "bob") gives "corp\bob" and ("", "bob") gives "bob".
        if (!Strings.isNullOrEmpty(domainName)) 
        {
            return domainName + '\\' + userName;
        }
        return userName;
    }

    public static Collection<SiteRole> getAdminSiteRoles() {
        return ADMIN_SITE_ROLES;
    }

    private static final Collection<SiteRole> ADMIN_SITE_ROLES;
    /**
     * Built once at class load. Holds every SiteRole whose isAdmin() is true, in enum declaration
     * order, in a list that cannot be modified.
     */
    static
    {
        ImmutableList.Builder<SiteRole> siteRoles = ImmutableList.builder();
        for (SiteRole siteRole : SiteRole.values())
            if (siteRole.isAdmin())
                siteRoles.add(siteRole);
        ADMIN_SITE_ROLES = siteRoles.build();
    }

    public static Set<SiteRole> getQuotaSiteRoles() {
        // Unlike the admin roles, this builds a new immutable set on every call.
        return ImmutableSet.copyOf(Arrays.stream(SiteRole.values()).filter(siteRole -> siteRole.isLicensed()).iterator());
    }
}
