/*
 * Immutable time-zone choice for a site, where a null zone means the server's default.
 * fromClientValues turns client input into a setting, or into null when the site's zone should
 * stay unchanged. Equality and hashing compare only the stored zone string.
 */
package com.elverel.domain.site;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

public final class TimeZoneSetting {
    private final String m_timeZone;

    /**
     * Rejects an empty string so that the default has a single form, null, which
     * useDefaultTimeZone reports.
     */
    private TimeZoneSetting(String timeZone) {
        Preconditions.checkArgument(timeZone == null || !timeZone.isEmpty());
        m_timeZone = timeZone;
    }

    public String getTimeZone() {
        return m_timeZone;
    }

    public boolean useDefaultTimeZone() {
        return Strings.isNullOrEmpty(m_timeZone);
    }

    /**
     * Examples: ("GMT", null) gives a setting holding "GMT"; (null, true) gives a default setting;
     * ("", false) returns null; ("GMT", true) fails the check with IllegalArgumentException.
     */
    public static TimeZoneSetting fromClientValues(String timeZone,
                                                   Boolean useDefaultTimeZone) {
        // A missing flag counts as false, so the check and branch below can unbox it without a
        // NullPointerException.
        if (useDefaultTimeZone == null) {
            useDefaultTimeZone = false;
        }
        Preconditions.checkArgument(Strings.isNullOrEmpty(timeZone) || !useDefaultTimeZone);
        
        if (useDefaultTimeZone)  {
            // Use the default time zone setting of the server.
            return new TimeZoneSetting(null);
        } else if (!Strings.isNullOrEmpty(timeZone)){
            // e.g. GMT, GMT-08:00, America/Los_Angeles, etc.
            return new TimeZoneSetting(timeZone);
        }
        // No change to site's time zone setting.
        return null;       
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof TimeZoneSetting)) { return false; }
        TimeZoneSetting that = (TimeZoneSetting) o;
        return Objects.equals(m_timeZone, that.m_timeZone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_timeZone);
    }
}
