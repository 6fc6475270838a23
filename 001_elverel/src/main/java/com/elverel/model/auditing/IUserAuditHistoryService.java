package com.elverel.model.auditing;

import com.elverel.auditing.IUserAuditHistoryEventBuilder;
import com.elverel.domain.user.IAuthenticatedUser;

public interface IUserAuditHistoryService {

    /**
     * Records the event the builder describes, done by the given user (null when only the actor's
     * id is known, which the builder then holds).
     */
    void record(IAuthenticatedUser user, IUserAuditHistoryEventBuilder builder);
}
