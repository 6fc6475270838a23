/*
 * Writes each audit event as one info-level log line: the builder is built and the result's string
 * form is logged.
 */
package com.elverel.model.auditing;

import com.elverel.auditing.IUserAuditHistoryEventBuilder;
import com.elverel.domain.user.IAuthenticatedUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Writes the user and group audit trail to the log "audit".
 */
@Service
public class UserAuditHistoryService implements IUserAuditHistoryService {

    private static final Logger s_auditLog = LoggerFactory.getLogger("audit");

    @Override
    public void record(IAuthenticatedUser user, IUserAuditHistoryEventBuilder builder) {
        // build() runs once per record call, and its string form becomes the whole log line.
        s_auditLog.info("{}", builder.build());
    }
}
