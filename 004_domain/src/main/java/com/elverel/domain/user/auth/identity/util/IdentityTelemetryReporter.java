/*
 * Builds product-usage telemetry events about identity migration and the auth identity mode, and
 * sends them through the event reporter of a telemetry helper obtained once at construction. Each
 * public method creates a fresh event under its own fixed category and sets properties keyed by
 * the enum's string values. It then reports the event and catches any exception, logging it at
 * info level, so a telemetry failure never reaches the caller.
 */
package com.elverel.domain.user.auth.identity.util;

import com.tableau.core.config.IAppConfig;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;
import com.elverel.telemetry.helper.TelemetryHelper;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IdentityTelemetryReporter {

    private final IAppConfig m_appConfig;
    private final TelemetryHelper m_telemetryHelper;

    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityTelemetryReporter.class);
    /**
     * Categories are shared by every event of that kind; each call builds a new event around the
     * same category object.
     */
    private static final TelemetryEventCategory IDENTITY_MIGRATION_JOB = new TelemetryEventCategory("IdentityMigrationJob");
    private static final TelemetryEventCategory AUTH_IDENTITY_MODE = new TelemetryEventCategory("AuthIdentityMode");

    /**
     * Property keys as they appear on the reported event; callers use getValue() so the wire names
     * live in one place.
     */
    enum IdentityTelemetryProperties {
        DONE("done"),
        SYSTEM_USER_ID("system_user_id"),
        IDENTITY_UUID("identity_uuid"),
        FAILURE_TYPE("failure_type"),
        ERROR_MESSAGE("error_message"),
        IDENTITY_MODE("identity_mode");

        private final String m_value;

        IdentityTelemetryProperties(String value) {
            m_value = value;
        }

        String getValue() {
            return m_value;
        }
    }

    /**
     * Constructor for IdentityTelemetryReporter
     */
    @Autowired
    public IdentityTelemetryReporter(IAppConfig appConfig) {
        m_appConfig = appConfig;
        // The helper is looked up once from the config, and every report in this class goes
        // through its event reporter.
        m_telemetryHelper = TelemetryHelper.getInstance(appConfig);
    }

    /**
     * Reports a telemetry event for the identity migration job
     *
     * @param done         Whether or not identity migration is done
     * @param systemUserId The System user id
     * @param identityUUID Identity UUID, reported if present
     * @param failureType  Reason for failure of Identity migration
     * @param errorMessage Error message for failure of Identity Migration
     */
    public void reportIdentityMigrationJobEvent(Boolean done, Integer systemUserId, Optional<String> identityUUID, Optional<String> failureType, Optional<String> errorMessage) {
        try {
            ProductUsageEvent event = new ProductUsageEvent(IDENTITY_MIGRATION_JOB);
            // Unboxing means a null done or systemUserId throws NullPointerException here; the
            // catch below logs it and no event is sent.
            event.setProperty(IdentityTelemetryProperties.DONE.getValue(), done.booleanValue());
            event.setProperty(IdentityTelemetryProperties.SYSTEM_USER_ID.getValue(), systemUserId.intValue());
            // Absent optionals leave the key off the event entirely rather than setting an empty
            // value, so a success report carries only done and the user id.
            identityUUID.ifPresent(val -> event.setProperty(IdentityTelemetryProperties.IDENTITY_UUID.getValue(), val));
            failureType.ifPresent(val -> event.setProperty(IdentityTelemetryProperties.FAILURE_TYPE.getValue(), val));
            errorMessage.ifPresent(val -> event.setProperty(IdentityTelemetryProperties.ERROR_MESSAGE.getValue(), val));
            m_telemetryHelper.getEventReporter().report(event);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and at info level, so
            // failures stay out of error logs.
            LOGGER.info("Failed to report IdentityMigrationJob event to telemetry. Error: {}", e.getMessage());
        }
    }

    /**
     * Reports a telemetry event for the identity mode
     *
     * @param identityMode:  Identity Mode
     */
    public void reportAuthIdentityMode(String identityMode) {
        try {
            ProductUsageEvent event = new ProductUsageEvent(AUTH_IDENTITY_MODE);
            // A null identityMode is passed straight to setProperty; whatever that does with null
            // decides whether the event is sent or the catch logs a failure.
            event.setProperty(IdentityTelemetryProperties.IDENTITY_MODE.getValue(), identityMode);
            m_telemetryHelper.getEventReporter().report(event);
        } catch (Exception e) {
            LOGGER.info("Failed to report AuthIdentityMode event to telemetry. Error: {}", e.getMessage());
        }
    }
}
