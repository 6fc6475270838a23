/*
 * Supplies the user audit helpers for building, finishing and recording user change events. The
 * overridden builder methods start every event as a UserAuditHistoryEventV1Builder with status
 * SUCCESS, optionally carrying the event data. handleException then attaches either the original
 * exception, for a fixed set of types, or a generic internal server error. record forwards the
 * builder to the audit history service only when the inherited permissions audit flag check
 * returns true.
 */
package com.elverel.domain.user.auditevent;

import com.tableau.core.config.IAppConfig;
import com.tableau.featureflag.IFeatureFlagService;
import com.elverel.auditing.AuditHistoryEventStatus;
import com.elverel.auditing.BaseUserAuditHistoryEventHelpers;
import com.elverel.auditing.IAuditHistoryEventBuilder;
import com.elverel.auditing.IAuditHistoryEventData;
import com.elverel.auditing.IUserAuditHistoryEventBuilder;
import com.elverel.auditing.IUserAuditHistoryEventHelpers;
import com.elverel.auditing.UserAuditHistoryEventV1Builder;
import com.elverel.domain.exceptions.AlreadyExistsException;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.ForbiddenOperationSiteAwareException;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.exceptions.InsufficientLicenseException;
import com.elverel.domain.user.exceptions.InsufficientSiteQuotaException;
import com.elverel.domain.user.exceptions.SelfModificationException;
import com.elverel.model.auditing.IUserAuditHistoryService;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserChangeAuditEventHelpers extends BaseUserAuditHistoryEventHelpers
        implements IUserAuditHistoryEventHelpers {

    /**
     * This field is shared and reassignable, and matching uses isInstance, so subclasses of these
     * types count too. It differs from the group list: for example, IllegalArgumentException and
     * NotFoundException are not listed here.
     */
    public static Set<Class<? extends Exception>> m_exceptionsToHandle =
            Set.of(InvalidParameterException.class,
                    InsufficientLicenseException.class,
                    InsufficientSiteQuotaException.class,
                    PermissionDeniedException.class,
                    ForbiddenOperationException.class,
                    SelfModificationException.class,
                    ForbiddenOperationSiteAwareException.class,
                    AlreadyExistsException.class);

    private final IUserAuditHistoryService m_userAuditHistoryService;

    @Autowired
    public UserChangeAuditEventHelpers(IAppConfig app, IUserAuditHistoryService userAuditHistoryService,
            final IFeatureFlagService featureFlagService) {
        super(app, featureFlagService);
        m_userAuditHistoryService = userAuditHistoryService;
    }

    @Override
    public IUserAuditHistoryEventBuilder getUserAuditHistoryEventBuilder(IAuditHistoryEventData eventData) {
        // Status starts as SUCCESS. handleException only attaches an exception to the builder and
        // does not set the status.
        return new UserAuditHistoryEventV1Builder()
                .withStatus(AuditHistoryEventStatus.SUCCESS)
                .withEventData(eventData);
    }

    @Override
    public IUserAuditHistoryEventBuilder getUserAuditHistoryEventBuilder() {
        // Starts the same way as the overload above, but with no event data attached.
        return new UserAuditHistoryEventV1Builder()
                .withStatus(AuditHistoryEventStatus.SUCCESS);
    }


    /**
     * Based on the exception encountered in the process, translate it to audit exception.
     */
    public void handleException(IAuditHistoryEventBuilder auditEventBuilder, Exception ex) {
        // For example, a SelfModificationException is attached unchanged. An
        // IllegalArgumentException is replaced by a new InternalServerErrorException, so its
        // message is not recorded.
        if (isReportableAuditException(ex)) {
            auditEventBuilder.withException(ex);
        } else {
            auditEventBuilder.withException(new InternalServerErrorException());
        }
    }

    public boolean isReportableAuditException(Exception ex) {

        // If the field has been set to null, or no type matches, the exception is treated as not
        // reportable.
        if (m_exceptionsToHandle != null) {
            for (Class<? extends Exception> clazz : m_exceptionsToHandle) {
                if (clazz.isInstance(ex)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * See {@link IUserAuditHistoryService#record(IAuthenticatedUser, IUserAuditHistoryEventBuilder)}
     */
    public void record(IAuthenticatedUser user, IUserAuditHistoryEventBuilder builder) {
        // When the flag check is false, the builder is discarded and no event is recorded.
        if (isPermissionsAuditHistoryFlagOn()) {
            m_userAuditHistoryService.record(user, builder);
        }
    }
}
