/*
 * Maps each result row of a subselect, rather than a table, with field access, since @Id sits on a
 * field. Hibernate treats the entity as read-only, and the class has no setters. The query adds
 * two computed columns to every group column: a member count and a local-domain flag.
 */
package com.elverel.domain.user.entity;

import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.GrantLicenseModeConverter;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleConverter;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Type;

/**
 * A group with its member count and whether its domain is local: a row of the group search
 * (GroupDaoJpa.getGroupsByParams), read-only and kept in no table of its own.
 */
@Entity
@Immutable
@Subselect("SELECT g.*, COALESCE(c.users_count, 0) AS users_count, d.family = 'local' AS is_local FROM groups g"
    + " JOIN domains d ON d.id = g.domain_id LEFT JOIN (SELECT group_id, count(*) AS users_count FROM group_users"
    + " GROUP BY group_id) c ON c.group_id = g.id")
public class GroupWithUserCount implements Serializable
{
    @Id
    @Column(name = "id")
    private Integer m_id;

    @Column(name = "name")
    private String m_name;

    /**
     * A Boolean that may be null, and getIsSystemGroup returns it unchanged.
     */
    @Column(name = "system")
    private Boolean m_system;

    /**
     * The inner join in the subselect drops groups whose domain_id matches no domain row, so
     * Domain is expected to resolve.
     */
    @ManyToOne
    @JoinColumn(name = "domain_id")
    private Domain m_domain;

    @Column(name = "site_id")
    private Integer m_siteId;

    @Type(type = "pg-uuid")
    @Column(name = "luid")
    private UUID m_luid;

    @Column(name = "minimum_site_role_id")
    @Convert(converter = SiteRoleConverter.class)
    private SiteRole m_minimumSiteRole;

    @Column(name = "grant_license_mode")
    @Convert(converter = GrantLicenseModeConverter.class)
    private GrantLicenseMode m_grantLicenseMode;

    /**
     * The LEFT JOIN keeps groups with no rows in group_users, and COALESCE makes their count 0
     * instead of null.
     */
    @Column(name = "users_count")
    private Integer m_userCount;

    /**
     * d.family = 'local' is null in SQL when family is null, which is why isLocalGroup compares
     * with Boolean.TRUE.
     */
    @Column(name = "is_local")
    private Boolean m_local;

    public Integer getId()
    {
        return m_id;
    }

    public String getName()
    {
        return m_name;
    }

    public Boolean getIsSystemGroup()
    {
        return m_system;
    }

    public Domain getDomain()
    {
        return m_domain;
    }

    public Integer getSiteId()
    {
        return m_siteId;
    }

    public UUID getLuid()
    {
        return m_luid;
    }

    public SiteRole getMinimumSiteRole()
    {
        return m_minimumSiteRole;
    }

    public GrantLicenseMode getGrantLicenseMode()
    {
        return m_grantLicenseMode;
    }

    public Integer getUserCount()
    {
        return m_userCount;
    }

    public boolean isLocalGroup()
    {
        // Treats both null and false as not local.
        return Boolean.TRUE.equals(m_local);
    }
}
