package com.elverel.core.configuration;

import java.util.TimeZone;

import org.springframework.stereotype.Service;

@Service
public class TimeZoneServiceImpl implements ITimeZoneService {

    @Override
    public TimeZone getGUITimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * The current offset from UTC of the given zone, in minutes.
     */
    public static Integer getOffsetForTimeZone(String timeZoneId) {
        return TimeZone.getTimeZone(timeZoneId).getOffset(System.currentTimeMillis()) / 60000;
    }
}
