/*
 * Narrows the generic observer to receive extract user notification data.
 */
package com.elverel.domain.extracts.notifications;

import com.elverel.domain.observers.IObserver;

public interface IExtractUserNotificationObserver extends IObserver<IExtractUserNotificationData> {
}
