/*
 * Supplies the values put under an event's eventType and payload keys.
 */
package com.elverel.auditing;

import java.util.Map;

public interface IAuditHistoryEventData {

    String eventType();

    Map<String, Object> getEventPayload();
}
