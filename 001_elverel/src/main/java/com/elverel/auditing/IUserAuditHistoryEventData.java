/*
 * Marker for event data carried by user audit events; adds no methods.
 */
package com.elverel.auditing;

public interface IUserAuditHistoryEventData extends IAuditHistoryEventData {
}
