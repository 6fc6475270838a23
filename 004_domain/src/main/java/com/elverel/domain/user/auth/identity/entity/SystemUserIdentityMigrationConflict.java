package com.elverel.domain.user.auth.identity.entity;

import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.auth.ISystemUserIdentityMigrationConflict;
import com.elverel.domain.user.auth.ISystemUserIdentityMigrationConflictIdentityData;
import com.elverel.domain.user.auth.IdentityMigrationFailureType;
import com.elverel.domain.user.entity.SystemUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * The migration conflict entity class that is persisted in the DB.
 */
@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "system_user_migration_conflicts")
public class SystemUserIdentityMigrationConflict implements ISystemUserIdentityMigrationConflict {
    /**
     * Upper bound for error_message, applied by createUnknownErrorConflict when it truncates
     * exception text.
     */
    private static final int MAX_MESSAGE_LENGTH = 255;
    private Integer m_id;
    private Date m_createdAt;
    private SystemUser m_systemUser;
    /**
     * Filled only when the entity is loaded from the database. The factories never set it, so it
     * stays null on a newly created conflict even though getSystemUser is set.
     */
    private Integer m_systemUserID;
    private IdentityMigrationFailureType m_failureType;
    private Boolean m_discardIdentity;
    private String m_errorMessage;
    private SystemUser m_duplicateSystemUser;
    private List<SystemUserIdentityMigrationConflictIdentityData> m_identityDataRecords;

    /**
     * Protected so that instances come from the static factories or from Hibernate. The record
     * list starts empty rather than null. createdAt is the time the object was built, not the time
     * it was saved.
     */
    protected SystemUserIdentityMigrationConflict() {
        m_identityDataRecords = new ArrayList<>();
        m_createdAt = new Date();
    }

    /**
     * Mapping annotations sit on the getters, so Hibernate reads and writes through these private
     * setters.
     */
    private void setId(final Integer id) {
        m_id = id;
    }

    private void setCreatedAt(final Date createdAt) {
        m_createdAt = createdAt;
    }

    private void setSystemUser(final SystemUser systemUser) {
        m_systemUser = systemUser;
    }

    private void setFailureType(final IdentityMigrationFailureType failureType) {
        m_failureType = failureType;
    }

    private void setSystemUserID(final Integer systemUserID) {
        m_systemUserID = systemUserID;
    }

    @Override
    public void setDiscardIdentity(final Boolean discardIdentity) {
        m_discardIdentity = discardIdentity;
    }

    private void setErrorMessage(final String errorMessage) {
        m_errorMessage = errorMessage;
    }

    private void setDuplicateSystemUser(final SystemUser duplicateSystemUser) {
        m_duplicateSystemUser = duplicateSystemUser;
    }

    private void setIdentityDataRecords(final List<SystemUserIdentityMigrationConflictIdentityData> identityDataRecords) {
        m_identityDataRecords = identityDataRecords;
    }

    @Id
    @SequenceGenerator(name="systemUserMigrationConflictGenerator", sequenceName="system_user_migration_conflicts_id_seq")
    @GeneratedValue(generator="systemUserMigrationConflictGenerator")
    public Integer getId() {
        return m_id;
    }

    @Column(name = "created_at")
    public Date getCreatedAt() {
        return m_createdAt;
    }

    @ManyToOne
    @JoinColumn(name = "system_user_id", nullable = false)
    public SystemUser getSystemUser() {
        return m_systemUser;
    }

    @Override
    @Transient
    public ISystemUser getISystemUser() {
        return SystemUserImpl.getISystemUser(m_systemUser);
    }

    /**
     * Read-only mapping of the system_user_id column, which is also mapped through getSystemUser.
     */
    @Column(name = "system_user_id", insertable = false, updatable = false)
    public Integer getSystemUserID() {
        return m_systemUserID;
    }

    @Enumerated(EnumType.STRING)
    @Column(name = "failure_type")
    public IdentityMigrationFailureType getFailureType() {
        return m_failureType;
    }

    @Column(name = "discard_identity")
    public Boolean getDiscardIdentity() {
        return m_discardIdentity;
    }

    @Column(name = "error_message")
    public String getErrorMessage() {
        return m_errorMessage;
    }

    @ManyToOne
    @JoinColumn(name = "duplicate_system_user_id", nullable = true)
    public SystemUser getDuplicateSystemUser() {
        return m_duplicateSystemUser;
    }

    @Override
    @Transient
    public ISystemUser getDuplicateISystemUser() {
        return SystemUserImpl.getISystemUser(m_duplicateSystemUser);
    }

    /**
     * The identity-data side owns this relationship through migration_conflict_id. This list is
     * the inverse view, loaded eagerly with the conflict, and its records are persisted with it.
     */
    @OneToMany(mappedBy = "systemUserIdentityMigrationConflict", fetch = FetchType.EAGER, cascade = CascadeType.PERSIST)
    public List<SystemUserIdentityMigrationConflictIdentityData> getIdentityDataRecords() {
        return m_identityDataRecords;
    }

    @Override
    @Transient
    public List<ISystemUserIdentityMigrationConflictIdentityData> getIIdentityDataRecords() {
        // Returns a new list, so callers cannot add to or remove from the entity's own records
        // through it.
        return new ArrayList<ISystemUserIdentityMigrationConflictIdentityData>(m_identityDataRecords);
    }

    /**
     * Creates a new SystemUserIdentityMigrationConflict for a user that can't be migrated because another user in
     * Tableau already has the identity that we're trying to assign.
     */
    @Nonnull
    public static SystemUserIdentityMigrationConflict createDuplicateUserConflict(final SystemUser systemUserWithFailedMigration, final SystemUser existingSystemUserWithIdentity) {
        // Only the failure type and both users are set; errorMessage and discardIdentity stay
        // null.
        final SystemUserIdentityMigrationConflict conflict = new SystemUserIdentityMigrationConflict();
        conflict.m_failureType = IdentityMigrationFailureType.DUPLICATE;
        conflict.m_systemUser = systemUserWithFailedMigration;
        conflict.m_duplicateSystemUser = existingSystemUserWithIdentity;
        return conflict;
    }

    /**
     * Creates a new SystemUserIdentityMigrationConflict for a user that can't be migrated because the user doesn't
     * come from the local directory.
     */
    @Nonnull
    public static SystemUserIdentityMigrationConflict createNonLocalDomainConflict(final SystemUser systemUser) {
        // Only the failure type and user are set; there is no duplicate user, error message or
        // identity data.
        final SystemUserIdentityMigrationConflict conflict = new SystemUserIdentityMigrationConflict();
        conflict.m_failureType = IdentityMigrationFailureType.NON_LOCAL_DOMAIN;
        conflict.m_systemUser = systemUser;
        return conflict;
    }

    /**
     * Creates a new SystemUserIdentityMigrationConflict for a user that can't be found in the directory.
     */
    @Nonnull
    public static SystemUserIdentityMigrationConflict createNonExistentUserConflict(final SystemUser systemUser) {
        // Only the failure type and user are set; there is no duplicate user, error message or
        // identity data.
        final SystemUserIdentityMigrationConflict conflict = new SystemUserIdentityMigrationConflict();
        conflict.m_failureType = IdentityMigrationFailureType.NON_EXISTENT;
        conflict.m_systemUser = systemUser;
        return conflict;
    }

    /**
     * Creates a new SystemUserIdentityMigrationConflict for a user that can't be migrated because multiple matching
     * directory users were found.
     */
    @Nonnull
    public static SystemUserIdentityMigrationConflict createAmbiguousUserConflict(final SystemUser systemUser, final List<ILdapUser> matchingDirectoryServiceUsers) {
        final SystemUserIdentityMigrationConflict conflict = new SystemUserIdentityMigrationConflict();
        conflict.m_failureType = IdentityMigrationFailureType.AMBIGUOUS;
        conflict.m_systemUser = systemUser;
        // One identity-data record per matching directory user, in list order. An empty list
        // leaves no records.
        for (final ILdapUser userEntry : matchingDirectoryServiceUsers) {
            final SystemUserIdentityMigrationConflictIdentityData record = SystemUserIdentityMigrationConflictIdentityData.createFor(userEntry);
            record.setSystemUserIdentityMigrationConflict(conflict);
            conflict.m_identityDataRecords.add(record);
        }
        return conflict;
    }

    /**
     * Creates a new SystemUserIdentityMigrationConflict for a user that can't be migrated because of an unexpected
     * exception.
     */
    @Nonnull
    public static SystemUserIdentityMigrationConflict createUnknownErrorConflict(final SystemUser systemUser, final Exception exception) {
        // A null exception throws NullPointerException. A null message leaves error_message null,
        // because StringUtils.left passes null through. A 300-character message is stored as its
        // first 255 characters.
        final SystemUserIdentityMigrationConflict conflict = new SystemUserIdentityMigrationConflict();
        conflict.m_failureType = IdentityMigrationFailureType.UNKNOWN;
        conflict.m_systemUser = systemUser;
        // Exception messages can be longer than the error_message column. We will truncate it here to ensure that the
        // error is always successfully recorded.
        conflict.m_errorMessage = StringUtils.left(exception.getMessage(), MAX_MESSAGE_LENGTH);
        return conflict;
    }
}
