/*
 * Persistent domain record from the domains table that groups reference, holding a name, a short
 * name and a family string. isActiveDirectory checks the family against the identifier of
 * IDomain's ACTIVE_DIRECTORY family. It is transient, so Hibernate neither stores nor loads it.
 * toString yields the domain name.
 */
package com.elverel.domain.user.entity;

import com.elverel.domain.user.IDomain;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicInsert
@DynamicUpdate

@Table(name = "domains")
public class Domain implements Serializable
{
    /**
     * The database id of the domain
     */
    protected Integer m_id;

    /**
     * The name of the domain
     */
    protected String  m_name;

    /**
     * The short name of the domain
     */
    protected String  m_shortName;

    /**
     * The domain family, such as Active Directory
     */
    protected String m_family;

    public Domain()
    {

    }

    /**
     * Objects.toString returns the text "null" rather than throwing when the name is unset.
     */
    @Override
    public String toString()
    {
        return Objects.toString(m_name);
    }

    @Id
    @SequenceGenerator(name = "DomainGen", sequenceName = "domains_id_seq")
    @GeneratedValue(generator = "DomainGen")
    public Integer getId()
    {
        return m_id;
    }

    public void setId(Integer id)
    {
        this.m_id = id;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        this.m_name = name;
    }

    @Column(name = "short_name")
    public String getShortName()
    {
        return m_shortName;
    }

    public void setShortName(String shortName)
    {
        this.m_shortName = shortName;
    }

    @Column(name = "family")
    public String getFamily()
    {
        return m_family;
    }

    public void setFamily(String family)
    {
        this.m_family = family;
    }

    /**
     * The comparison is exact and case-sensitive. A null family gives false, because equals is
     * called on the identifier rather than on the family.
     */
    @Transient
    public boolean isActiveDirectory()
    {
        return IDomain.Family.ACTIVE_DIRECTORY.getStrIdentifier().equals(m_family);
    }
}
