/*
 * Outcome stored on an audit event: SUCCESS by default, FAILURE after an exception.
 */
package com.elverel.auditing;

public enum AuditHistoryEventStatus {
    SUCCESS,
    FAILURE
}
