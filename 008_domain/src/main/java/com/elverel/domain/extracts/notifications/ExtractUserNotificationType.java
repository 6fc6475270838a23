/*
 * Kinds of extract user notification: create and refresh outcomes, and encryption, decryption and
 * rekey failures.
 */
package com.elverel.domain.extracts.notifications;

public enum ExtractUserNotificationType {
    CREATE_SUCCEEDED,
    CREATE_CANCELED,
    REFRESH_CANCELED,
    CREATE_FAILED,
    REFRESH_FAILED,
    REFRESH_SUSPENDED,
    REFRESH_PAUSED,
    ENCRYPTION_FAILED,
    DECRYPTION_FAILED,
    REKEY_FAILED,
}
