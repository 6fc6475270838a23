package com.elverel.domain.user.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Subselect;

/**
 * A row of site_roles: a site role id (com.elverel.domain.user.SiteRole) with its name, licensing
 * rank and display name. The table is created by hand (schema-users.sql): its column order is the
 * one SiteRoleDaoJpa's UNION relies on.
 */
@Entity
@Subselect("SELECT * FROM site_roles")
public class SiteRole implements Serializable
{
    private Integer m_id;
    private String m_name;
    private Integer m_licensingRank;
    private String m_displayName;

    @Id
    public Integer getId()
    {
        return m_id;
    }

    private void setId(Integer id)
    {
        m_id = id;
    }

    public String getName()
    {
        return m_name;
    }

    private void setName(String name)
    {
        m_name = name;
    }

    @Column(name = "licensing_rank")
    public Integer getLicensingRank()
    {
        return m_licensingRank;
    }

    private void setLicensingRank(Integer licensingRank)
    {
        m_licensingRank = licensingRank;
    }

    @Column(name = "display_name")
    public String getDisplayName()
    {
        return m_displayName;
    }

    private void setDisplayName(String displayName)
    {
        m_displayName = displayName;
    }
}
