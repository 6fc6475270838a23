/*
 * JPA entity that Hibernate reads and writes through field access, since the mapping annotations
 * sit on the fields and there are no setters. Callers see it through ISite and ISiteSearchResult.
 * The getters return mapped columns directly or convert them: the UUID to a string, and numeric
 * codes to ContentAdminMode and UserVisibility. The id comes from the database identity column on
 * insert and stays null until then.
 */
package com.elverel.domain.site.entity;

import com.elverel.domain.extracts.ExtractEncryptionMode;
import com.elverel.domain.search.ISiteSearchResult;
import com.elverel.domain.site.AskDataMode;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteSettings;
import com.elverel.domain.site.UserVisibility;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A site: one row of the sites table, mapped through its fields. The user quota and the settings
 * the services read come from the row; an empty URL namespace marks the default site. A null user
 * quota means the quota is off. The ISite getters no caller reads throw
 * UnsupportedOperationException.
 */
@Entity
@Table(name = "sites")
public class Site implements ISite, ISiteSearchResult {
    /**
     * With IDENTITY generation Hibernate must insert the row to learn the id; Integer lets the
     * field stay null before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer m_id;
    @Column(name = "name")
    private String m_name;
    /**
     * Schema generation adds a unique constraint here, allowing one site per namespace.
     */
    @Column(name = "url_namespace", unique = true)
    private String m_urlNamespace;
    /**
     * pg-uuid is the Hibernate type that maps the UUID to a PostgreSQL uuid column.
     */
    @Type(type = "pg-uuid")
    @Column(name = "luid", unique = true)
    private UUID m_luid;
    /**
     * Stored as the enum constant name, so renaming a Status constant makes existing rows fail to
     * load.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private Status m_status;
    /**
     * isUserQuotaEnabled tests only for null, so 0 means an enabled quota of zero users, not no
     * quota.
     */
    @Column(name = "user_quota")
    private Integer m_userQuota;
    /**
     * Raw code that getContentAdminMode compares with the ContentAdminMode values.
     */
    @Column(name = "content_admin_mode")
    private int m_contentAdminMode;
    /**
     * The tier capacities are nullable and passed through unchanged, so their getters may return
     * null.
     */
    @Column(name = "tier_author_capacity")
    private Integer m_tierAuthorCapacity;
    @Column(name = "tier_interactor_capacity")
    private Integer m_tierInteractorCapacity;
    @Column(name = "tier_basic_user_capacity")
    private Integer m_tierBasicUserCapacity;
    /**
     * The booleans and ints are primitives, so a NULL in these columns cannot be assigned and
     * loading such a row fails.
     */
    @Column(name = "guest_access_enabled")
    private boolean m_guestAccessEnabled;
    @Column(name = "support_access_enabled")
    private boolean m_supportAccessEnabled;
    /**
     * Numeric code that getUserVisibility converts through UserVisibility.fromId.
     */
    @Column(name = "user_visibility_id")
    private int m_userVisibilityId;

    /**
     * Unboxes m_id, so this throws NullPointerException on a site that has not been inserted yet.
     */
    @Override public int getId() { return m_id; }
    @Override public String getName() { return m_name; }
    @Override public String getUrlNamespace() { return m_urlNamespace; }
    /**
     * Gives the 36-character hyphenated UUID form; throws NullPointerException when the luid
     * column is null.
     */
    @Override public String getLuid() { return m_luid.toString(); }
    @Override public Status getStatus() { return m_status; }
    /**
     * The entity itself serves as the structural object.
     */
    @Override public Object getStructuralObject() { return this; }
    @Override public boolean isUserQuotaEnabled() { return m_userQuota != null; }
    @Override public Integer getUserQuota() { return m_userQuota; }
    @Override public Integer getTierAuthorCapacity() { return m_tierAuthorCapacity; }
    @Override public Integer getTierInteractorCapacity() { return m_tierInteractorCapacity; }
    @Override public Integer getTierBasicUserCapacity() { return m_tierBasicUserCapacity; }
    @Override public boolean isGuestAccessEnabled() { return m_guestAccessEnabled; }
    @Override public boolean isSupportAccessEnabled() { return m_supportAccessEnabled; }
    /**
     * Converts on every call; nothing is cached.
     */
    public UserVisibility getUserVisibility() { return UserVisibility.fromId(m_userVisibilityId); }

    @Override
    public ContentAdminMode getContentAdminMode() {
        // Only the exact CONTENT_AND_USERS code maps to that mode; a row holding any other code,
        // even one that no mode uses, reads as CONTENT_ONLY.
        return m_contentAdminMode == ContentAdminMode.CONTENT_AND_USERS.getValue()
                ? ContentAdminMode.CONTENT_AND_USERS : ContentAdminMode.CONTENT_ONLY;
    }

    /**
     * Hibernate reads the fields directly and never calls these throwing getters, so loading and
     * saving a site still work.
     */
    @Override public Long getStorageQuota() { throw new UnsupportedOperationException(); }
    @Override public Long getQueryLimit() { throw new UnsupportedOperationException(); }
    @Override public String getPrefix() { throw new UnsupportedOperationException(); }
    @Override public boolean isStorageQuotaEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isDataAlertsEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isMetricsEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isCacheWarmupEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isAuthoringEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isSubscriptionsEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isSubscribeOthersEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean getAllowSubscriptionAttachments() { throw new UnsupportedOperationException(); }
    @Override public boolean isCustomReplyToEmailEnabled() { throw new UnsupportedOperationException(); }
    @Override public String getCustomReplyToEmail() { throw new UnsupportedOperationException(); }
    @Override public boolean isCustomEmailFooterEnabled() { throw new UnsupportedOperationException(); }
    @Override public String getCustomEmailFooter() { throw new UnsupportedOperationException(); }
    @Override public Date getCreatedAt() { throw new UnsupportedOperationException(); }
    /**
     * Throws even though the namespace marks the default site; callers can compare getUrlNamespace
     * with the empty string instead.
     */
    @Override public boolean isDefaultSite() { throw new UnsupportedOperationException(); }
    @Override public boolean isSheetImageEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isRefreshTokenEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isVersionHistoryEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isNotificationEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isVizRecommendationsEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isVizRecUsernameVisibilityEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isContentVersionLimitEnabled() { throw new UnsupportedOperationException(); }
    @Override public Integer getContentVersionLimit() { throw new UnsupportedOperationException(); }
    @Override public boolean getAllowLiveQuerySync() { throw new UnsupportedOperationException(); }
    @Override public boolean isCommentingEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isCommentingMentionsEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isSelfServiceSchedulesEnabled() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolCacheLifetimeInMinutes() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolGroupSizeLimit() { throw new UnsupportedOperationException(); }
    @Override public boolean isSiteInviteEmailEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isMobileBiometricsEnabled() { throw new UnsupportedOperationException(); }
    @Override public ExtractEncryptionMode getExtractEncryptionMode() { throw new UnsupportedOperationException(); }
    @Override public boolean getVersionHistoryEnabled() { throw new UnsupportedOperationException(); }
    @Override public short getMaterializedViewsMode() { throw new UnsupportedOperationException(); }
    @Override public String getStartPageUri() { throw new UnsupportedOperationException(); }
    @Override public boolean isIdentityBasedActivationEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isAlternativeFederationEngineEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isNamedSharingEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isPublicCollectionsEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isDerivedPermissionsEnabled() { throw new UnsupportedOperationException(); }
    @Override public AskDataMode getAskDataMode() { throw new UnsupportedOperationException(); }
    @Override public boolean isWebExtractionEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isRunNowEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isAutoSuspendRefreshEnabled() { throw new UnsupportedOperationException(); }
    @Override public int getAutoSuspendRefreshInactivityWindow() { throw new UnsupportedOperationException(); }
    /**
     * Throws too, so site settings reach callers only through the individual mapped getters above.
     */
    @Override public ISiteSettings getSiteSettings() { throw new UnsupportedOperationException(); }
}
