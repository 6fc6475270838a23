/*
 * Passes one notification's data to observers through notifyObservers.
 */
package com.elverel.domain.extracts.notifications;

public interface IExtractUserNotificationObservationSupport {

    void notifyObservers(IExtractUserNotificationData data);
}
