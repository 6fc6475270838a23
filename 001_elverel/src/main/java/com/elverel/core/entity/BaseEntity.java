package com.elverel.core.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Creation and last-update times of a row (columns created_at and updated_at), kept up to date on
 * insert and update. Mapped through the getters, like the entities that extend it.
 */
@MappedSuperclass
public abstract class BaseEntity implements Serializable {

    protected Date m_createdAt;
    protected Date m_updatedAt;

    @Column(name = "created_at")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreatedAt() {
        return m_createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        m_createdAt = createdAt;
    }

    @Column(name = "updated_at")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getUpdatedAt() {
        return m_updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        m_updatedAt = updatedAt;
    }

    @PrePersist
    protected void onCreate() {
        Date now = new Date();
        if (m_createdAt == null) {
            m_createdAt = now;
        }
        m_updatedAt = now;
    }

    @PreUpdate
    protected void onUpdate() {
        m_updatedAt = new Date();
    }
}
