/*
 * Reads the server license capacities and the number of provisioned users for each of three
 * licensing roles, logs each pair at debug level, and returns them as six long attributes under
 * one entity name. collectStateTelemetry works as the service process user: it fetches the cached
 * license info once, then for creator, explorer and viewer takes the total from that license info
 * and the provisioned count from the licensing role service. The returned entry's key is the
 * entity name and its value is the built Attributes. As a Spring component implementing the
 * collector interface, it is among the beans Spring injects into lists of that interface.
 */
package com.elverel.domain.licensing;

import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.user.IAuthenticatedUser;

import io.opentelemetry.common.AttributeName;
import io.opentelemetry.common.AttributeValue;
import io.opentelemetry.common.Attributes;

import java.util.AbstractMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects counts of provisioned and total seats by role.
 */
@Component
public class ServerSeatCountCollector implements IServerStateTelemetryCollector {

    private Logger m_logger = LoggerFactory.getLogger(ServerSeatCountCollector.class);

    /**
     * Key of the returned entry. The field constants below are the emitted attribute names, so
     * renaming any of them changes what telemetry receives.
     */
    static final String SEAT_ENTITY_NAME = "basic_server_state";
    static final String CREATOR_SEATS_TOTAL_FIELD = "creator_seats_total";
    static final String CREATOR_SEATS_PROVISIONED_FIELD = "creator_seats_provisioned";
    static final String EXPLORER_SEATS_TOTAL_FIELD = "explorer_seats_total";
    static final String EXPLORER_SEATS_PROVISIONED_FIELD = "explorer_seats_provisioned";
    static final String VIEWER_SEATS_TOTAL_FIELD = "viewer_seats_total";
    static final String VIEWER_SEATS_PROVISIONED_FIELD = "viewer_seats_provisioned";

    private IAuthorizationService m_authorizationService;
    private ILicensingRoleService m_licensingRoleService;
    private IServerLicenseService m_serverLicenseService;

    @Autowired
    ServerSeatCountCollector(
        IAuthorizationService authorizationService,
        ILicensingRoleService licensingRoleService,
        IServerLicenseService serverLicenseService
    ) {
        m_authorizationService = authorizationService;
        m_licensingRoleService = licensingRoleService;
        m_serverLicenseService = serverLicenseService;
    }

    /**
     * Collects the total and provisioned seats, returning an Entry with key of the
     * seat entity name and value of an Attributes object containing the collected attributes
     * and their values.
     *
     * {@inheritDoc}
     */
    @Override
    public Map.Entry<String, Attributes> collectStateTelemetry() {
        final String logTemplate = "Total {} seats: {}. Provisioned {} seats: {}.";
        // The same service process user is passed to the license lookup and to all three role
        // counts, so every figure is read under that one identity.
        final IAuthenticatedUser svcProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        m_logger.info("Retrieving license information for telemetry.");
        // A single cached lookup supplies all three totals, so one call covers every role.
        final IServerLicenseCapacityCombined serverLicenseInfo = m_serverLicenseService.getServerLicenseInfoCached(svcProcessUser);

        // License terms map to roles here: author capacity is the creator total, combined
        // interactor capacity is the explorer total, and basic capacity is the viewer total.
        final long totalCreatorSeats = serverLicenseInfo.getAuthorCapacity();
        // Provisioned seats are the count of system users holding the role, read separately from
        // the license totals, so provisioned can exceed total.
        final long provisionedCreatorSeats =
            m_licensingRoleService.getTotalSystemUsersCountByLicensingRole(svcProcessUser, LicensingRoleType.CREATOR);
        logSeats("creator", totalCreatorSeats, provisionedCreatorSeats);

        final long totalExplorerSeats = serverLicenseInfo.getInteractorCapacityCombined();
        final long provisionedExplorerSeats =
            m_licensingRoleService.getTotalSystemUsersCountByLicensingRole(svcProcessUser, LicensingRoleType.EXPLORER);
        logSeats("explorer", totalExplorerSeats, provisionedExplorerSeats);

        final long totalViewerSeats = serverLicenseInfo.getBasicCapacity();
        final long provisionedViewerSeats =
            m_licensingRoleService.getTotalSystemUsersCountByLicensingRole(svcProcessUser, LicensingRoleType.VIEWER);
        logSeats("viewer", totalViewerSeats, provisionedViewerSeats);

        // Each role adds one total and one provisioned attribute, giving six attributes in the
        // built result.
        final Attributes.Builder attributesBuilder = Attributes.newBuilder();
        attributesBuilder.setAttribute(AttributeName.create(CREATOR_SEATS_TOTAL_FIELD), AttributeValue.longAttributeValue(totalCreatorSeats));
        attributesBuilder.setAttribute(
            AttributeName.create(CREATOR_SEATS_PROVISIONED_FIELD), AttributeValue.longAttributeValue(provisionedCreatorSeats)
        );
        attributesBuilder.setAttribute(AttributeName.create(EXPLORER_SEATS_TOTAL_FIELD), AttributeValue.longAttributeValue(totalExplorerSeats));
        attributesBuilder.setAttribute(
            AttributeName.create(EXPLORER_SEATS_PROVISIONED_FIELD), AttributeValue.longAttributeValue(provisionedExplorerSeats)
        );
        attributesBuilder.setAttribute(AttributeName.create(VIEWER_SEATS_TOTAL_FIELD), AttributeValue.longAttributeValue(totalViewerSeats));
        attributesBuilder.setAttribute(
            AttributeName.create(VIEWER_SEATS_PROVISIONED_FIELD), AttributeValue.longAttributeValue(provisionedViewerSeats)
        );

        return new AbstractMap.SimpleEntry<String, Attributes>(SEAT_ENTITY_NAME, attributesBuilder.build());
    }

    /**
     * Logs at debug level, so the output appears only when debug logging is enabled. The level
     * name fills both the first and third placeholders, e.g. ("viewer", 100, 42) logs "Total
     * viewer seats: 100. Provisioned viewer seats: 42."
     */
    private void logSeats(String licenseLevel, long totalSeats, long provisionedSeats) {
        final String logTemplate = "Total {} seats: {}. Provisioned {} seats: {}.";
        m_logger.debug(logTemplate, licenseLevel, totalSeats, licenseLevel, provisionedSeats);
    }

}
