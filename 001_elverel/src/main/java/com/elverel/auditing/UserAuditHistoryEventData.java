package com.elverel.auditing;

/**
 * Base of the user and group event data.
 */
public abstract class UserAuditHistoryEventData implements IUserAuditHistoryEventData {
}
