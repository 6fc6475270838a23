package com.elverel.domain.user.entity;

import com.elverel.core.entity.BaseEntity;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.GrantLicenseModeConverter;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.SiteRoleConverter;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenerationTime;
import org.hibernate.annotations.Generated;
import org.hibernate.annotations.Type;

/**
 * Maps groups. The luid is held as a UUID behind a private mapped accessor and exposed publicly as
 * a String.
 */
@Entity
@DynamicInsert
@DynamicUpdate

@Table(name = "groups")
public class Group extends BaseEntity implements Serializable
{
    protected String  m_name;

    protected Domain  m_domain;

    protected Integer m_siteId;

    protected Integer m_id;

    protected Boolean m_system;

    protected UUID    m_luid;

    protected Date    m_createdAt;

    protected Date    m_updatedAt;

    protected com.elverel.domain.user.SiteRole m_minimumSiteRole;

    protected GrantLicenseMode  m_grantLicenseMode;

    public Group()
    {

    }

    /**
     * Sets only the name. Domain, site, luid and the role fields stay null.
     */
    public Group(String name)
    {
        setName(name);
    }

    @Column(name = "name")
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    @Column(name = "system")
    public Boolean getIsSystemGroup()
    {
        return m_system;
    }

    public void setIsSystemGroup(Boolean system)
    {
        this.m_system = system;
    }

    @ManyToOne
    @JoinColumn(name = "domain_id")
    public Domain getDomain()
    {
        return m_domain;
    }

    /**
     * Requires the domain to be set; a null domain throws NullPointerException. A null family
     * gives false.
     */
    @Transient
    public boolean isLocalGroup()
    {
        return IDomain.Family.LOCAL.getStrIdentifier().equals(m_domain.getFamily());
    }

    public void setDomain(Domain domain)
    {
        m_domain = domain;
    }

    @Column(name = "site_id")
    public Integer getSiteId()
    {
        return m_siteId;
    }

    public void setSiteId(Integer siteId)
    {
        m_siteId = siteId;
    }

    @Id
    @SequenceGenerator(name = "GroupGen", sequenceName = "groups_id_seq")
    @GeneratedValue(generator = "GroupGen")
    public Integer getId()
    {
        return m_id;
    }

    public void setId(Integer id)
    {
        m_id = id;
    }

    /**
     * Transient string view of the luid. It throws NullPointerException when no luid is set.
     */
    @Transient
    public String getLuid()
    {
        return getLuidUUID().toString();
    }

    /**
     * UUID.fromString throws NullPointerException on null and IllegalArgumentException on a
     * malformed string, so the luid must be well formed.
     */
    @Transient
    public void setLuid(String luid)
    {
        setLuidUUID(UUID.fromString(luid));
    }
    
    /**
     * Private so only Hibernate uses it. pg-uuid maps to the native PostgreSQL uuid type.
     */
    @Type(type = "pg-uuid")
    @Column(name = "luid")
    @Generated(GenerationTime.INSERT)
    private UUID getLuidUUID()
    {
        return m_luid;
    }
    
    private void setLuidUUID(UUID luid)
    {
        m_luid = luid;
    }

    /**
     * Stored as an id through SiteRoleConverter rather than as the enum name.
     */
    @Column(name = "minimum_site_role_id")
    @Convert(converter = SiteRoleConverter.class)
    public com.elverel.domain.user.SiteRole getMinimumSiteRole()
    {
        return m_minimumSiteRole;
    }

    public void setMinimumSiteRole(com.elverel.domain.user.SiteRole minimumSiteRole)
    {
        m_minimumSiteRole = minimumSiteRole;
    }

    /**
     * Stored through GrantLicenseModeConverter.
     */
    @Column(name = "grant_license_mode")
    @Convert(converter = GrantLicenseModeConverter.class)
    public GrantLicenseMode getGrantLicenseMode()
    {
        return m_grantLicenseMode;
    }

    public void setGrantLicenseMode(GrantLicenseMode grantLicenseMode)
    {
        m_grantLicenseMode = grantLicenseMode;
    }

    /**
     * Returns null when no domain is set, unlike isLocalGroup.
     */
    @Transient
    public String getDomainName()
    {
        String domainName = getDomain() == null ? null : getDomain().getName();
        return domainName;
    }
}
