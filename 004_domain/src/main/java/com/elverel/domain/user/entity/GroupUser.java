/*
 * Maps one row of group_users. It links a group, a user and a site as plain integer columns rather
 * than entity relations, so loading it loads neither the group nor the user.
 */
package com.elverel.domain.user.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Membership of a site user (users.id) in a group of the same site.
 */
@Entity
@Table(name = "group_users")
public class GroupUser implements Serializable
{
    private Integer m_id;
    private Integer m_groupId;
    private Integer m_userId;
    private Integer m_siteId;

    /**
     * JPA needs a no-argument constructor to build instances when it loads rows.
     */
    public GroupUser()
    {
    }

    /**
     * Leaves the id null, so the sequence generator assigns it when the entity is persisted.
     */
    public GroupUser(int groupId, int userId, int siteId)
    {
        m_groupId = groupId;
        m_userId = userId;
        m_siteId = siteId;
    }

    @Id
    @SequenceGenerator(name = "GroupUserGen", sequenceName = "group_users_id_seq")
    @GeneratedValue(generator = "GroupUserGen")
    public Integer getId()
    {
        return m_id;
    }

    public void setId(Integer id)
    {
        m_id = id;
    }

    @Column(name = "group_id", nullable = false)
    public Integer getGroupId()
    {
        return m_groupId;
    }

    public void setGroupId(Integer groupId)
    {
        m_groupId = groupId;
    }

    @Column(name = "user_id", nullable = false)
    public Integer getUserId()
    {
        return m_userId;
    }

    public void setUserId(Integer userId)
    {
        m_userId = userId;
    }

    /**
     * Unlike the group and user columns, site_id may be null.
     */
    @Column(name = "site_id")
    public Integer getSiteId()
    {
        return m_siteId;
    }

    public void setSiteId(Integer siteId)
    {
        m_siteId = siteId;
    }
}
