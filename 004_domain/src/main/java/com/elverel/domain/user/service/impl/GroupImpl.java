/*
 * Wraps a Group entity as an IGroup, with a fully qualified name supplied by the caller. Every
 * getter except getFullyQualifiedName reads the wrapped entity when called, so changes to the
 * entity show through. getDomain converts the entity's domain through DomainImpl.getIDomain.
 */
package com.elverel.domain.user.service.impl;

import com.elverel.domain.user.DomainImpl;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.entity.Group;

import java.util.Date;

/**
 * Implementation for a Group
 */
public final class GroupImpl implements IGroup {
    /**
     * Never null; the constructor enforces this, so the getters delegate without checks.
     */
    private final Group m_group;
    /**
     * Stored as given and never derived from the entity, so it may be null or differ from the
     * group's name and domain.
     */
    private final String m_fullyQualifiedName;

    /**
     * Throws NullPointerException for a null group. A null name is accepted.
     */
    public GroupImpl(final Group group, final String fullyQualifiedName){
        if (group == null) {
            throw new NullPointerException("group can not be null");
        }
        
        m_group = group;
        m_fullyQualifiedName = fullyQualifiedName;
    }
    
    @Override
    public String getName(){
        return m_group.getName();
    }
    
    @Override
    public IDomain getDomain(){
        return DomainImpl.getIDomain(m_group.getDomain());
    }
    
    @Override
    public int getSiteId(){
        return m_group.getSiteId();
    }

    public int getId(){
        return m_group.getId();
    }

    /**
     * Returns the entity's system-group flag; no other check is made.
     */
    public boolean isAllUsersGroup(){
        return m_group.getIsSystemGroup();
    }

    @Override
    public String getFullyQualifiedName(){
        return m_fullyQualifiedName;
    }
    
    public String getLuid(){
        return m_group.getLuid();
    }
    
    public boolean isLocalGroup(){
        return m_group.isLocalGroup();
    }
    
    public Date getCreatedAt() {
        return m_group.getCreatedAt();
    }

    public Date getUpdatedAt() {
        return m_group.getUpdatedAt();
    }

    @Override
    public SiteRole getMinimumSiteRole() {
        return m_group.getMinimumSiteRole();
    }

    @Override
    public GrantLicenseMode getGrantLicenseMode() {
        return m_group.getGrantLicenseMode();
    }
}
