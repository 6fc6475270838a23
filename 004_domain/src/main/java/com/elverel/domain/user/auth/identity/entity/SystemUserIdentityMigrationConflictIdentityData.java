package com.elverel.domain.user.auth.identity.entity;

import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.auth.ISystemUserIdentityMigrationConflictIdentityData;

import javax.annotation.Nonnull;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * The multiple match data entity class that is persisted in the DB.
 */
@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "system_user_migration_conflicts_identity_data")
public class SystemUserIdentityMigrationConflictIdentityData implements ISystemUserIdentityMigrationConflictIdentityData {
    private Integer m_id;
    private SystemUserIdentityMigrationConflict m_systemUserIdentityMigrationConflict;
    private String m_displayName;
    private String m_domainFqdn;
    private String m_sAMAccountName;
    private String m_userPrincipalName;
    private String m_distinguishedName;

    /**
     * Mapping annotations are on the getters, so Hibernate uses these setters. Outside the ORM,
     * fields are set only by createFor, and the owning conflict by the conflict that holds the record.
     */
    private void setId(final Integer id) {
        m_id = id;
    }

    /**
     * Owning side of the conflict relationship. The join column is not nullable, so the record
     * cannot be inserted until this reference points to a conflict.
     */
    void setSystemUserIdentityMigrationConflict(final SystemUserIdentityMigrationConflict migrationConflict) {
        m_systemUserIdentityMigrationConflict = migrationConflict;
    }

    private void setDomainFqdn(final String domainFqdn) {
        m_domainFqdn = domainFqdn;
    }

    private void setSAMAccountName(final String sAMAccountName) {
        m_sAMAccountName = sAMAccountName;
    }

    private void setUserPrincipalName(final String userPrincipalName) {
        m_userPrincipalName = userPrincipalName;
    }

    private void setDistinguishedName(final String distinguishedName) {
        m_distinguishedName = distinguishedName;
    }

    private void setDisplayName(final String displayName) {
        m_displayName = displayName;
    }

    @Id
    @SequenceGenerator(name="systemUserMigrationConflictIdentityDataGenerator", sequenceName="system_user_migration_conflicts_identity_data_id_seq")
    @GeneratedValue(generator="systemUserMigrationConflictIdentityDataGenerator")
    public Integer getId() {
        return m_id;
    }

    /**
     * The mappedBy of the conflict's record list refers to this property, so renaming it breaks
     * that mapping.
     */
    @ManyToOne
    @JoinColumn(name = "migration_conflict_id", nullable = false)
    public SystemUserIdentityMigrationConflict getSystemUserIdentityMigrationConflict() {
        return m_systemUserIdentityMigrationConflict;
    }

    @Column(name = "display_name")
    public String getDisplayName() {
        return m_displayName;
    }

    @Column(name = "domain_fqdn")
    public String getDomainFqdn() {
        return m_domainFqdn;
    }

    @Column(name = "sam_account_name")
    public String getSAMAccountName() {
        return m_sAMAccountName;
    }

    @Column(name = "user_principal_name")
    public String getUserPrincipalName() {
        return m_userPrincipalName;
    }

    @Column(name = "distinguished_name")
    public String getDistinguishedName() {
        return m_distinguishedName;
    }

    /**
     * Creates an instance of SystemUserIdentityMigrationConflictIdentityData from a directory service user data
     * object.
     */
    @Nonnull
    public static SystemUserIdentityMigrationConflictIdentityData createFor(final ILdapUser user) {
        // Copies five directory attributes, with account name and UPN taken from the raw getters.
        // The owning conflict is set by the conflict that takes the record.
        final SystemUserIdentityMigrationConflictIdentityData record = new SystemUserIdentityMigrationConflictIdentityData();
        record.m_sAMAccountName = user.getRawSAMAccountName();
        record.m_userPrincipalName = user.getRawUpn();
        record.m_domainFqdn = user.getDomain();
        record.m_distinguishedName = user.getDistinguishedName();
        record.m_displayName = user.getDisplayName();
        return record;
    }
}
