package com.elverel.domain.user.auth;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Class that holds the state of third party authentication for a particular
 * site.
 * <p>
 * It holds a flag representing whether there are any users
 * on the site that have third party authentication enabled, a flag
 * representing whether third party authentication is allowed by the server,
 * and the authentication settings enabled for the site.
 */
public class SiteThirdPartyAuthenticationState
{
    /**
     * Represents a site state where third party authentication was not configured at all.
     * <p>
     * Default to local identity authentication and no third party authentication disabled flag.
     */
    public static final SiteThirdPartyAuthenticationState NOT_CONFIGURED =
        new SiteThirdPartyAuthenticationState(false, false,
                                              Arrays.asList(SiteUserAuthSetting.DEFAULT));

    /**
     * true if there are users on the site that have third party authentication enabled.
     */
    private final boolean m_hasThirdPartyAuthenticatedUsers;

    /**
     * true if third party authentication is enabled for this server.
     */
    private final boolean m_isServerEnabled;

    /**
     * The authentication settings that are enabled for this site.
     */
    private final Set<SiteUserAuthSetting> m_enabledAuthSettings;

    /**
     * isServerEnabled comes first here, while the fields are declared in the opposite order. Both
     * are boolean, so swapping the arguments compiles without any warning. NOT_CONFIGURED passes
     * false for both, so the order does not matter there.
     */
    public SiteThirdPartyAuthenticationState(boolean isServerEnabled,
                                             boolean hasThirdPartyAuthenticatedUsers,
                                             final Collection<SiteUserAuthSetting> enabledAuthSettings)
    {
        m_isServerEnabled = isServerEnabled;
        m_hasThirdPartyAuthenticatedUsers = hasThirdPartyAuthenticatedUsers;
        // Copying into a HashSet means later changes to the caller's collection cannot alter this
        // state. Duplicates collapse to one entry. A null collection throws NullPointerException
        // here.
        m_enabledAuthSettings = new HashSet<>(enabledAuthSettings);
    }

    public Set<SiteUserAuthSetting> getEnabledAuthSettings()
    {
        // Read-only view, so callers cannot change the set. The backing set is only assigned in
        // the constructor.
        return Collections.unmodifiableSet(m_enabledAuthSettings);
    }

    public boolean isServerEnabled()
    {
        return m_isServerEnabled;
    }

    public boolean hasThirdPartyAuthenticatedUsers()
    {
        return m_hasThirdPartyAuthenticatedUsers;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three values that equals compares, which keeps the equals and hashCode
        // contract. A set's hash does not depend on iteration order.
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder()
            .append(isServerEnabled())
            .append(hasThirdPartyAuthenticatedUsers())
            .append(getEnabledAuthSettings());
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if((obj == null) || (getClass() != obj.getClass()))
        {
            return false;
        }
        final SiteThirdPartyAuthenticationState other = (SiteThirdPartyAuthenticationState) obj;
        // The settings are compared with Set.equals, so only their contents matter and not their
        // order.
        final EqualsBuilder equalsBuilder = new EqualsBuilder()
            .append(isServerEnabled(), other.isServerEnabled())
            .append(hasThirdPartyAuthenticatedUsers(), other.hasThirdPartyAuthenticatedUsers())
            .append(getEnabledAuthSettings(), other.getEnabledAuthSettings());
        return equalsBuilder.isEquals();
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder(this).append("serverEnabled", m_isServerEnabled)
                                        .append("hasThirdPartyAuthenticatedUsers", m_hasThirdPartyAuthenticatedUsers)
                                        .append("enabledAuthSettings", m_enabledAuthSettings)
                                        .toString();
    }
}
