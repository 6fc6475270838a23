/*
 * Read-only view of one extract notification: type, content item, user, site, job, cancellation,
 * failure and schedule details. Boxed Integer getters can return null.
 */
package com.elverel.domain.extracts.notifications;

import com.elverel.domain.content.IContentItem;

import java.time.Instant;

public interface IExtractUserNotificationData {

    ExtractUserNotificationType getNotificationType();
    IContentItem getContentItem();
    Integer getUserId();

    String getSiteLuid();

    Integer getJobId();
    Integer getCancelRequesterId();
    String getCancellationReason();
    Instant getLastFailedJobTimestamp();
    Exception getFailureException();
    
    String getProjectName();
    String getScheduleName();
    Integer getTaskId();
    Integer getConsecutiveFailureCount();
}
