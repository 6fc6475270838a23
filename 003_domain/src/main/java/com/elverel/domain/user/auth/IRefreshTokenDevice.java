package com.elverel.domain.user.auth;

import java.util.Date;

/**
 * Describes a device that holds refresh tokens. Times use java.util.Date, as IRefreshToken does.
 */
public interface IRefreshTokenDevice {

    /** Returns a string identifier of the device */
    String getDeviceId();
    /** Returns the last time a refresh token was redeemed for this device */
    Date getLastUsed();
    /** Returns a friendly name for the device */
    String getDeviceName();
    /** Returns the number of refresh tokens for this device */
    int getTokenCount();

}
