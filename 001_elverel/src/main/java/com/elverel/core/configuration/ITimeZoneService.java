package com.elverel.core.configuration;

import java.util.TimeZone;

public interface ITimeZoneService {

    /**
     * The time zone the server shows times in when a user has none of their own.
     */
    TimeZone getGUITimeZone();
}
