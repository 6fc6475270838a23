/*
 * Adapts a GroupWithUserCount to the IGroupSearchResult view by forwarding getters to the wrapped
 * object. Values are converted into plain forms: the LUID becomes a string, the minimum site role
 * and grant license mode become their string identifiers, and the domain is exposed as its id,
 * name and short name. The fully qualified name is built from the domain name and the group name.
 */
package com.elverel.domain.user.entity;

import com.google.common.base.Strings;
import com.elverel.domain.user.IGroupSearchResult;

/**
 * Class that represents a group search result.
 */
public class GroupSearchResult implements IGroupSearchResult
{
    /**
     * Set once at construction. Every getter dereferences it, so a null here fails on first use
     * rather than in the constructor.
     */
    private final GroupWithUserCount m_groupWithUserCount;

    /**
     * Constructor.
     *
     * @param groupWithUserCount Group with user count.
     */
    public GroupSearchResult(GroupWithUserCount groupWithUserCount)
    {
        m_groupWithUserCount = groupWithUserCount;
    }

    @Override
    public int getId()
    {
        return m_groupWithUserCount.getId();
    }

    @Override
    public String getLuid()
    {
        return m_groupWithUserCount.getLuid().toString();
    }

    @Override
    public int getSiteId()
    {
        return m_groupWithUserCount.getSiteId();
    }

    @Override
    public String getName()
    {
        return m_groupWithUserCount.getName();
    }

    @Override
    public String getFullyQualifiedName()
    {
        // Null or empty domain name gives the bare name. Otherwise the literal is a single
        // backslash, e.g. domain "CORP" and group "Sales" give "CORP\Sales".
        if (!Strings.isNullOrEmpty(getDomainName()))
        {
            return getDomainName() + "\\" + getName();
        }
        else
        {
            return getName();
        }
    }

    @Override
    public int getUserCount()
    {
        return m_groupWithUserCount.getUserCount();
    }

    /**
     * The domain getters call getDomain() with no null check, so the wrapped group needs a domain
     * for these getters and for getFullyQualifiedName.
     */
    @Override
    public int getDomainId()
    {
        return m_groupWithUserCount.getDomain().getId();
    }

    @Override
    public String getDomainName()
    {
        return m_groupWithUserCount.getDomain().getName();
    }

    @Override
    public String getDomainShortName()
    {
        return m_groupWithUserCount.getDomain().getShortName();
    }

    @Override
    public String getMinimumSiteRole()
    {
        // A null role passes through as null instead of being converted to an identifier.
        if (m_groupWithUserCount.getMinimumSiteRole() == null)
        {
            return null;
        }
        return m_groupWithUserCount.getMinimumSiteRole().getStrIdentifier();
    }

    @Override
    public boolean isLocalGroup()
    {
        return m_groupWithUserCount.isLocalGroup();
    }

    /**
     * The all-users answer is the wrapped group's system flag, so any system group reports true
     * here.
     */
    @Override
    public boolean isAllUsersGroup()
    {
        return m_groupWithUserCount.getIsSystemGroup();
    }

    @Override
    public String getGrantLicenseMode()
    {
        // A null grant license mode likewise stays null rather than being converted.
        if (m_groupWithUserCount.getGrantLicenseMode() == null)
        {
            return null;
        }
        return m_groupWithUserCount.getGrantLicenseMode().getStrIdentifier();
    }
}
