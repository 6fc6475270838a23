/*
 * Maps the preferences of one site user to site_user_prefs, keyed by a sequence-generated id.
 * user_id is unique, so each user has at most one row. The three flags start true in their field
 * initializers, so a new object from either constructor has every flag on, which matches a user
 * who has no row. siteId and userId are set only by the two-argument constructor and, afterwards,
 * by the JPA provider through private setters, while the flags have public setters.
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
 * Preferences of one site user (users.id); a site user without a row has every flag on.
 */
@Entity
@Table(name = "site_user_prefs")
public class SiteUserPref implements Serializable
{
    private Integer m_id;
    private Integer m_siteId;
    private Integer m_userId;
    private boolean m_notificationEnabled = true;
    private boolean m_showWelcomeScreen = true;
    private boolean m_showMetricsBanner = true;

    /**
     * JPA uses this no-argument constructor to create instances when it loads rows.
     */
    public SiteUserPref()
    {
    }

    /**
     * The int arguments are boxed into the Integer fields. The id stays null until the entity is
     * persisted and the sequence assigns it.
     */
    public SiteUserPref(int siteId, int userId)
    {
        m_siteId = siteId;
        m_userId = userId;
    }

    @Id
    @SequenceGenerator(name = "SiteUserPrefGen", sequenceName = "site_user_prefs_id_seq")
    @GeneratedValue(generator = "SiteUserPrefGen")
    public Integer getId()
    {
        return m_id;
    }

    private void setId(Integer id)
    {
        m_id = id;
    }

    @Column(name = "site_id")
    public Integer getSiteId()
    {
        return m_siteId;
    }

    private void setSiteId(Integer siteId)
    {
        m_siteId = siteId;
    }

    /**
     * Unique and required, so inserting a second row for the same user fails.
     */
    @Column(name = "user_id", unique = true, nullable = false)
    public Integer getUserId()
    {
        return m_userId;
    }

    private void setUserId(Integer userId)
    {
        m_userId = userId;
    }

    @Column(name = "notification_enabled")
    public boolean getNotificationEnabled()
    {
        return m_notificationEnabled;
    }

    public void setNotificationEnabled(boolean notificationEnabled)
    {
        m_notificationEnabled = notificationEnabled;
    }

    @Column(name = "show_welcome_screen")
    public boolean getShowWelcomeScreen()
    {
        return m_showWelcomeScreen;
    }

    public void setShowWelcomeScreen(boolean showWelcomeScreen)
    {
        m_showWelcomeScreen = showWelcomeScreen;
    }

    @Column(name = "show_metrics_banner")
    public boolean getShowMetricsBanner()
    {
        return m_showMetricsBanner;
    }

    public void setShowMetricsBanner(boolean showMetricsBanner)
    {
        m_showMetricsBanner = showMetricsBanner;
    }
}
