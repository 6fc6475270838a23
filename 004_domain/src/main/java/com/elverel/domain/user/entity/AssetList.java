/*
 * Persistent named list of assets owned by a user within a site, mapped to asset_lists. Its
 * entries are separate AssetListItem rows that point back to it through asset_list_id. A list
 * starts out with either no fields set or with a name, an owner and a site, and the id comes from
 * a sequence on persist.
 */
package com.elverel.domain.user.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Table(name = "asset_lists")
@Entity
public class AssetList implements Serializable
{
    private Integer m_id;

    private String m_name;

    private User m_owner;

    private Integer m_siteId;

    private String m_syncToken;

    public AssetList()
    {

    }

    /**
     * Leaves the id unset for the sequence to fill on persist, and leaves the sync token null.
     */
    public AssetList(String name, User owner, Integer siteId)
    {
        this.m_name = name;
        this.m_owner = owner;
        this.m_siteId = siteId;
    }

    @SequenceGenerator(name = "AssetListGenerator", sequenceName = "asset_lists_id_seq")
    @Id
    @GeneratedValue(generator = "AssetListGenerator")
    public Integer getId()
    {
        return m_id;
    }

    public void setId(Integer id)
    {
        this.m_id = id;
    }

    @Column(name = "name")
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        this.m_name = name;
    }

    /**
     * The owner is fetched lazily, so the User row is loaded only when its fields are first read.
     */
    @ManyToOne (fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    public User getOwner()
    {
        return m_owner;
    }

    public void setOwner(User user)
    {
        this.m_owner = user;
    }

    @Column(name = "site_id")
    public Integer getSiteId()
    {
        return m_siteId;
    }

    public void setSiteId(Integer siteId)
    {
        this.m_siteId = siteId;
    }

    @Column(name = "sync_token")
    public String getSyncToken()
    {
        return m_syncToken;
    }

    public void setSyncToken(String syncToken)
    {
        m_syncToken = syncToken;
    }
}
