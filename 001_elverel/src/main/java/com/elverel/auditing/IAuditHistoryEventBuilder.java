package com.elverel.auditing;

public interface IAuditHistoryEventBuilder {

    /**
     * Marks the event as failed with the given exception.
     */
    IAuditHistoryEventBuilder withException(Exception ex);
}
