package com.elverel.domain.user.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A licensing role (its id is a LicensingRoleType id) with the number of system users holding it.
 */
@Entity
@Table(name = "licensing_roles")
public class LicensingRole implements Serializable
{
    private Integer m_id;
    private Integer m_licensingRolesCount;

    @Id
    public Integer getId()
    {
        return m_id;
    }

    public void setId(Integer id)
    {
        m_id = id;
    }

    @Column(name = "licensing_roles_count")
    public Integer getLicensingRolesCount()
    {
        return m_licensingRolesCount;
    }

    public void setLicensingRolesCount(Integer licensingRolesCount)
    {
        m_licensingRolesCount = licensingRolesCount;
    }
}
