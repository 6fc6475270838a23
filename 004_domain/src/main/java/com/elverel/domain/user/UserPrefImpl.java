/*
 * Read-only IUserPref view of a persisted UserPref entity holding a user's language, locale, time
 * zone, start page and notification settings. It follows the same factory pattern as the other
 * wrappers: null maps to null and the constructor rejects null. Most getters forward unchanged.
 * getSystemUser wraps the owning system user through SystemUserImpl's factory, and getDisplayMode
 * parses the stored string into a DisplayMode on every call.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.entity.UserPref;

/**
 * Implementation of the IUserPref interface.
 *
 */
public final class UserPrefImpl implements IUserPref
{
    public static IUserPref getIUserPref(UserPref userPref)
    {
        return userPref == null ? null : new UserPrefImpl(userPref);
    }

    private final UserPref m_userPref;

    private UserPrefImpl(UserPref userPref)
    {
        if (userPref == null)
        {
            throw new NullPointerException("userPref can not be null");
        }
        m_userPref = userPref;
    }

    public Integer getId()
    {
        return m_userPref.getId();
    }

    @Override
    public String getLanguageId()
    {
        return m_userPref.getLanguageId();
    }

    @Override
    public String getLocaleId()
    {
        return m_userPref.getLocaleId();
    }

    /**
     * This method makes no copy of the array it passes on.
     */
    public byte[] getSerializedPrefs()
    {
        return m_userPref.getSerializedPrefs();
    }

    public ISystemUser getSystemUser()
    {
        // Goes through the null-tolerant factory, so a preference with no linked system user gives
        // null rather than an exception.
        return SystemUserImpl.getISystemUser(m_userPref.getSystemUser());
    }

    public Integer getVersion()
    {
        return m_userPref.getVersion();
    }

    public String getStartPage()
    {
        return m_userPref.getStartPage();
    }

    @Override
    public UserPref getStructuralObject()
    {
        return m_userPref;
    }

    public Boolean getSuppressGettingStartedNotifications()
    {
        return m_userPref.getSuppressGettingStartedNotifications();
    }

    public DisplayMode getDisplayMode()
    {
        // The entity keeps the display mode as a string. How null or unknown text is handled is
        // decided by DisplayMode.fromString.
        return DisplayMode.fromString(m_userPref.getDisplayMode());
    }

    @Override
    public Integer getLocalTimeZoneOffset()
    {
        return m_userPref.getLocalTimeZoneOffset();
    }

    @Override
    public String getLocalTimeZoneName()
    {
        return m_userPref.getLocalTimeZoneName();
    }

    public Boolean getIsUserSetTimeZone()
    {
        return m_userPref.getIsUserSetTimeZone();
    }

    public boolean getSuspendedSubscriptionNotificationEnabled()
    {
        return m_userPref.getSuspendedSubscriptionNotificationEnabled();
    }

    public boolean getSuspendedDataAlertNotificationEnabled()
    {
        return m_userPref.getSuspendedDataAlertNotificationEnabled();
    }
}
