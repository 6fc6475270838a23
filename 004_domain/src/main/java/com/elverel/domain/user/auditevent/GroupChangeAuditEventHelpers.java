/*
 * Supplies the group audit helpers that callers use to build, finish and record group change
 * events. Callers get one of three data builders by event type and turn their data into an event
 * builder through getGroupAuditEventBuilder. They mark any failure with handleException and pass
 * the result to record. record forwards it to the audit history service only when the inherited
 * permissions audit flag check returns true. handleException keeps exceptions of a fixed set of
 * types and replaces every other one with a generic internal server error.
 */
package com.elverel.domain.user.auditevent;

import com.tableau.core.config.IAppConfig;
import com.tableau.featureflag.IFeatureFlagService;
import com.elverel.auditing.BaseUserAuditHistoryEventHelpers;
import com.elverel.auditing.IAuditHistoryEventBuilder;
import com.elverel.auditing.IUserAuditHistoryEventBuilder;
import com.elverel.auditing.IUserAuditHistoryEventData;
import com.elverel.auditing.IUserAuditHistoryEventHelpers;
import com.elverel.domain.exceptions.AlreadyExistsException;
import com.elverel.domain.exceptions.GroupNameInvalidCharacterException;
import com.elverel.domain.exceptions.GroupNameLengthExceededException;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.exceptions.InvalidGroupNameException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventData.GroupAuditEventType;
import com.elverel.model.auditing.IUserAuditHistoryService;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupChangeAuditEventHelpers extends BaseUserAuditHistoryEventHelpers implements IUserAuditHistoryEventHelpers {

    private final IUserAuditHistoryService m_userAuditHistoryService;
    /**
     * This field is public, static and not final, so all instances share it and it can be
     * reassigned. Subclasses of the listed types also match, because the check uses isInstance.
     * IllegalArgumentException, InvalidGroupNameException and NotFoundException are listed here
     * but not in the user helpers.
     */
    public static Set<Class<? extends Exception>> m_exceptionsToHandle =
            Set.of(PermissionDeniedException.class, AlreadyExistsException.class, NotFoundException.class,
                    IllegalArgumentException.class, InvalidParameterException.class, InvalidGroupNameException.class, GroupNameLengthExceededException.class,GroupNameInvalidCharacterException.class);

    @Autowired
    public GroupChangeAuditEventHelpers(IAppConfig app, IUserAuditHistoryService userAuditHistoryService, final IFeatureFlagService featureFlagService) {
        super(app, featureFlagService);
        m_userAuditHistoryService = userAuditHistoryService;
    }

    /**
     * See {@link IUserAuditHistoryService#record(IAuthenticatedUser, IUserAuditHistoryEventBuilder)}
     */
    public void record(IAuthenticatedUser user, IUserAuditHistoryEventBuilder builder) {
        // When the flag check is false, the builder is dropped and nothing is recorded.
        if (isPermissionsAuditHistoryFlagOn()) {
            m_userAuditHistoryService.record(user, builder);
        }
    }

    /**
     * Based on the exception encountered in the process, translate it to audit exception.
     */
    public  void handleException(IAuditHistoryEventBuilder auditEventBuilder, Exception ex) {
        // For example, an InvalidGroupNameException is attached as is. A NullPointerException is
        // replaced by a new InternalServerErrorException, so its message and stack do not reach
        // the event.
        if (isReportableAuditException(ex))
        {
            auditEventBuilder.withException(ex);
        } else {
            auditEventBuilder.withException(new InternalServerErrorException());
        }
    }

    public GroupChangeAuditEventDataBuilder getGroupEventDataBuilder(final GroupAuditEventType eventType) {
        return new GroupChangeAuditEventDataBuilder(eventType);
    }

    /**
     * The set and map variants build one event per group id, for a change that touches several
     * groups at once.
     */
    public GroupChangeSetAuditEventDataBuilder getGroupSetEventDataBuilder(final GroupAuditEventType eventType) {
        return new GroupChangeSetAuditEventDataBuilder(eventType);
    }

    public GroupChangeMapAuditEventDataBuilder getGroupMapEventDataBuilder(final GroupAuditEventType eventType) {
        return new GroupChangeMapAuditEventDataBuilder(eventType);
    }

    public boolean isReportableAuditException(Exception ex) {

        // The null guard covers reassignment of the public static field. When it is null, or no
        // type matches, the exception counts as not reportable.
        if (m_exceptionsToHandle != null) {
            for (Class<? extends Exception> clazz : m_exceptionsToHandle) {
                if (clazz.isInstance(ex)) {
                    return true;
                }
            }
        }
        return false;
    }

    public IUserAuditHistoryEventBuilder getGroupAuditEventBuilder(IUserAuditHistoryEventData eventData) {
        return getUserAuditHistoryEventBuilder(eventData);
    }

    public IUserAuditHistoryEventBuilder getGroupAuditEventBuilder() {
        return getUserAuditHistoryEventBuilder();
    }
}
