/*
 * Produces the event data list; one audit event is recorded per element.
 */
package com.elverel.auditing;

import java.util.List;

public interface IUserAuditHistoryEventDataBuilder {

    List<IUserAuditHistoryEventData> build();
}
