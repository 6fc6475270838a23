/*
 * Starts the program once with settings that make this node need a licence and send licence reads
 * and admin calls to the licensing service clients, then checks that the licensing services report
 * no licence, no capacity and refusals. The licence-file directory points at a new, empty
 * temporary directory. All tests share the context, the licence service and the default site
 * fetched in start. The fake helper builds proxy users with a chosen admin flag and site role to
 * exercise permission checks. The sql helper runs native statements in a transaction of its own,
 * both to set up rows and to count them.
 */
package com.elverel.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.elverel.DomainApplication;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.licensing.*;
import com.elverel.domain.licensing.client.ILicensingClientFactory;
import com.elverel.domain.licensing.workers.DailyOnPremServerTelemetryWorker;
import com.elverel.domain.licensing.workers.DesktopReportingWorker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.workers.PeriodicLicenseCheckWorker;
import com.elverel.license.dll.NoLicenseException;
import com.elverel.server.status.reporting.TableauRuntimeException;

/**
 * L01–L14 on the started program. Every licence check ends in a refusing stand-in: the licensing
 * service clients (chosen by the settings below) or, on the local path, the missing licence files.
 */
class LicensingJobsTest
{
    /**
     * This is a mutable HashMap because start adds the licence directory entry before the
     * properties are set, and Map.of would reject that put.
     */
    private static final Map<String, String> SETTINGS = new HashMap<>(Map.of(
        "worker0.vizportal.procs", "1",              // this node runs a licensed process
        "features.AtrForServerV1", "true",           // licence reads and admin calls go to the
        "features.AtrForServerV2", "true",           // licensing service clients
        "serverauthorizationtorun.enabled", "true"));
    private static AnnotationConfigApplicationContext s_context;
    private static IServerLicenseService s_license;
    private static ISite s_site;

    @BeforeAll
    static void start() throws Exception
    {
        // Each run gets a new empty directory, so no licence files are found. Putting the entry
        // into SETTINGS means stop clears it along with the other properties.
        SETTINGS.put("licensing.asr.dir", Files.createTempDirectory("no-licence-files").toString());
        SETTINGS.forEach(System::setProperty);
        // The properties are already set at this point, so beans that read them during startup see
        // these values.
        s_context = DomainApplication.start();
        s_license = s_context.getBean(IServerLicenseService.class);
        s_site = s_context.getBean(ISiteService.class).getDefaultSite();
    }

    @AfterAll
    static void stop()
    {
        s_context.close();
        SETTINGS.keySet().forEach(System::clearProperty);
    }

    /** A signed-in user of the default site (and anything it leads to) with the given role. */
    private static <T> T fake(Class<T> type, boolean systemAdmin, SiteRole role)
    {
        // The admin flag and site role come from the arguments, and the site id comes from the
        // default site. Any other method is answered by its return type: a fixed string, false, 0,
        // a further fake for interface results, or null. A user's nested objects therefore report
        // the same flag, role and site. Each such call builds a new proxy.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            switch (method.getName())
            {
                case "isSystemAdmin": return systemAdmin;
                case "getSiteRole": return role;
                case "getSiteId": return s_site.getId();
                // Identity-based hashCode and equals let proxies work as map keys. Without these
                // two cases the default branch would answer 0 and false, and a proxy would never
                // equal even itself.
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: return result == String.class ? "licensing-test" : result == boolean.class ? false
                    : result == int.class ? 0 : result.isInterface() ? fake(result, systemAdmin, role) : null;
            }
        }));
    }

    private static IAuthenticatedUser user(boolean systemAdmin, SiteRole role)
    {
        return fake(IAuthenticatedUser.class, systemAdmin, role);
    }

    private static long sql(String statement, Object... params)
    {
        // Each call opens its own EntityManager and transaction, commits, and closes the manager
        // in finally. Rows written here are therefore committed before the services under test
        // read them.
        EntityManager em = s_context.getBean(EntityManagerFactory.class).createEntityManager();
        try
        {
            em.getTransaction().begin();
            javax.persistence.Query query = em.createNativeQuery(statement);
            for (int i = 0; i < params.length; i++)
            {
                // JPA positional parameters are 1-based, so params[0] binds to ?1.
                query.setParameter(i + 1, params[i]);
            }
            // A statement that starts with lower-case "select" returns its single value as a long,
            // such as a count(*). Anything else runs as an update and returns the number of
            // affected rows.
            long result = statement.startsWith("select") ? ((Number) query.getSingleResult()).longValue() : query.executeUpdate();
            em.getTransaction().commit();
            return result;
        }
        finally
        {
            em.close();
        }
    }

    private static ILicensingClientFactory clients()
    {
        return s_context.getBean(ILicensingClientFactory.class);
    }

    @Test
    void l01ServerIsUnlicensed()
    {
        assertTrue(s_license.needLicense());
        assertFalse(s_license.isLicensed());
        assertFalse(s_license.checkLicenseWithRetry(1));
        // the local licence library is never reached: its licence files are not installed
        assertThrows(TableauRuntimeException.class, () -> s_context.getBean(ServerProductKeyService.class).needValidLicense());
    }

    @Test
    void l02CoreAllocationKeepsItsBooks()
    {
        ICoreLicenseService cores = s_context.getBean(ICoreLicenseService.class);
        // The request for 4 cores is refused, and the refusal leaves no cores allocated.
        assertFalse(cores.acquireLicense("192.0.2.1", 4, 0, 0, ServiceResourceCorePreferences.GENERIC).getIsLicensed());
        assertEquals(0, cores.totalAllocatedCores());
        // stale rows are dropped whatever they hold, undated rows only when they hold cores
        sql("insert into core_licenses values ('192.0.2.2', 0, 0, 4, now() - interval '2 day')");
        sql("insert into core_licenses values ('192.0.2.3', 0, 0, 4, null)");
        cores.validateLicenseDatabase(8, 0, 4, "192.0.2.9", List.of("192.0.2.2", "192.0.2.3"));
        // Of the two rows inserted above, only the undated one remains, listed by its machine
        // address.
        assertEquals(List.of("192.0.2.3"), cores.getAllCoreLicenses().stream().map(CoreLicense::getMachineIp).toList());
        cores.removeAllLicenses();
        // Both users have the same site role, but only the system admin may list licences, so the
        // check rests on isSystemAdmin.
        assertTrue(s_license.getAllCoreLicenses(user(true, SiteRole.CREATOR)).isEmpty());
        assertThrows(PermissionDeniedException.class, () -> s_license.getAllCoreLicenses(user(false, SiteRole.CREATOR)));
    }

    @Test
    void l03NoCapacityAndNoSeats()
    {
        assertEquals(0, s_license.getCapacity(LicensingRoleType.CREATOR));
        assertFalse(s_license.isServerCoreLicense() || s_license.hasAnyCoreLicense());
        IServerLicenseCapacityDetailed detailed = s_license.getServerLicenseInfo(user(true, SiteRole.CREATOR));
        assertTrue(detailed.getProductKeys().isEmpty());
        // All three totals are summed, so a nonzero count of interactors, authors or cores would
        // fail the check.
        assertEquals(0, detailed.getTotalInteractors() + detailed.getTotalAuthors() + detailed.getTotalCores());
        assertThrows(PermissionDeniedException.class, () -> s_license.getServerLicenseInfo(user(false, SiteRole.CREATOR)));
    }

    @Test
    void l04NoLicensedFeature()
    {
        assertFalse(s_license.hasCapabilityFlag(LicenseCapabilityFlag.KEYMANAGEMENT));
        assertFalse(s_license.allowsGuest());
        // A non-admin creator may still query the power tools state, which is UNLICENSED here.
        assertEquals(PowerToolLicenseInfo.LicenseState.UNLICENSED,
            s_license.getPowerToolsLicenseInfo(user(false, SiteRole.CREATOR), "Server Monitoring").getLicenseState());
    }

    @Test
    void l05NoExpiryAndNoTrial()
    {
        assertFalse(s_license.warnExpiration());
        assertNull(s_license.getExpiration());
        assertNull(s_license.getMaintenanceExpiration());
    }

    @Test
    void l06ProductKeysCannotBeActivated()
    {
        // Activation goes through the admin modifier client and fails with the licence library's
        // own exception for the key given.
        assertThrows(com.elverel.license.dll.Exception.class, () -> clients().getAdminModifierInstance().activate("ANY-KEY"));
    }

    @Test
    void l07NoProductKeysToList()
    {
        assertTrue(s_license.lookupCapacitiesAndFilterDuplicates().isEmpty());
    }

    @Test
    void l08RegistrationNeedsALicence()
    {
        assertThrows(NoLicenseException.class, () -> clients().getAdminReadOnlyInstance().getFieldsForForm());
        s_license.registerExternalProduct(UUID.randomUUID().toString(), "product", "1.0"); // refused, logged
    }

    @Test
    void l09NoAuthorizationToRun()
    {
        // The request asks for zero milliseconds. The viewer is refused on permission before the
        // licence is consulted, while the creator passes that check and reaches the missing
        // licence.
        AuthorizationToRunDTO request = new AuthorizationToRunRequest().setRequestedDurationMS(0L).generateAuthorizationToRunDTO();
        assertThrows(PermissionDeniedException.class, () -> s_license.requestAuthorizationToRun(user(false, SiteRole.VIEWER), request));
        assertThrows(NoLicenseException.class, () -> s_license.requestAuthorizationToRun(user(false, SiteRole.CREATOR), request));
    }

    @Test
    void l10ActivationReportsAreValidatedAndStored()
    {
        IIbaReportService reports = s_context.getBean(IIbaReportService.class);
        // A report that holds only a host name lacks its key fields and is rejected before
        // anything is stored.
        assertThrows(InvalidParameterException.class,
            () -> reports.validateAndPost(new HashMap<>(Map.of("hostName", "h")), user(false, SiteRole.CREATOR), s_site));
        String userLuid = UUID.randomUUID().toString();
        IbaReportAtrRequestData event = new IbaReportAtrRequestData();
        event.setIbaUserId(userLuid);
        event.setDeviceFingerprint("fingerprint");
        event.setProductType("desktop");
        event.setSiteLuid(s_site.getLuid());
        // Marking the issuance as failed sets date_atr_failed on the stored row, and the count
        // below requires that.
        event.indicateAtrIssuanceFailed();
        reports.validateAndPostAtrEvent(event);
        // The fresh luid makes sure the count sees only the row from this test.
        assertEquals(1, sql("select count(*) from identity_based_activation_reporting where iba_user_id = ?1 and date_atr_failed is not null", userLuid));
    }

    @Test
    void l11DesktopReportsAreStoredOncePerKey() throws Exception
    {
        ILicenseManagementService reports = s_context.getBean(ILicenseManagementService.class);
        String machine = UUID.randomUUID().toString();
        for (int i = 0; i < 2; i++)
        {
            // The same machine number is posted twice together with an unknown "bogus" field.
            // After the purge and the worker run, exactly one row for it remains.
            reports.validateAndPost(new HashMap<>(Map.of("product_keys", "TEST-KEY", "umn", machine, "action", "activate", "bogus", "x")), 1);
        }
        reports.purge();
        // DesktopReporting is not among this class's settings.
        s_context.getBean(DesktopReportingWorker.class).execute(); // feature off: nothing to do
        assertEquals(1, sql("select count(*) from desktop_reporting where unique_machine_number = ?1", machine));
    }

    @Test
    void l12SeatTelemetryHasNoLicenceToReport() throws Exception
    {
        // The collector reaches the licensing client, which answers with NoLicenseException.
        assertThrows(NoLicenseException.class, () -> s_context.getBean(IServerStateTelemetryCollector.class).collectStateTelemetry());
        s_context.getBean(DailyOnPremServerTelemetryWorker.class).execute(); // feature off: skipped
    }

    @Test
    void l13NoRoomForAnyLicensedRole()
    {
        ILicensingRoleService roles = s_context.getBean(ILicensingRoleService.class);
        // The refresh recomputes the role counts before the total is read, and the total is 0.
        roles.refreshLicensingRoleCount();
        assertEquals(0, roles.getTotalNumberOfLicenses());
        assertFalse(roles.hasCoreLicense());
        // Even for a system admin, the system admin licensing role cannot be assigned when no
        // licences exist.
        assertFalse(roles.canAssignSystemAdminLicenseRole(user(true, SiteRole.CREATOR), SystemUserId.unsafeFromInt(-7)));
        // SITE_ADMIN_CREATOR maps to the CREATOR licensing role, and the reverse lookup for
        // CREATOR includes the plain CREATOR site role.
        assertEquals(LicensingRoleType.CREATOR, LicensingRoleType.fromSiteRole(SiteRole.SITE_ADMIN_CREATOR));
        assertTrue(roles.getSiteRolesForLicensingRole(LicensingRoleType.CREATOR).contains(SiteRole.CREATOR));
    }

    @Test
    void l14PeriodicCheckFindsNoLicence() throws Exception
    {
        // The periodic check completes without throwing. Afterwards the user update reports no
        // change, and the server is still unlicensed.
        s_context.getBean(PeriodicLicenseCheckWorker.class).execute();
        assertFalse(s_context.getBean(IUserManagementService.class).updateUsersBasedOnCurrentLicenseStatus());
        assertFalse(s_license.isLicensed());
    }
}
