/*
 * Integration tests of the site services the user and sign-in jobs call, run against the started
 * program and its database. The context is started once for the class, and the service-process
 * user acts as the caller. Test sites are inserted with native SQL under url namespaces that start
 * with "sitetest-" and are deleted by that prefix after all tests. The update helper runs each
 * native statement in its own committed transaction, so the services see the rows through their
 * own connections.
 */
package com.elverel.site;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.elverel.DomainApplication;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.search.ISiteSearchResult;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.site.SiteIterable;
import com.elverel.domain.site.SiteParams;
import com.elverel.domain.site.TimeZoneSetting;
import com.elverel.domain.user.IAuthenticatedUser;

/** P08 and the site services the user and sign-in jobs call, on the started program. */
class SiteServicesTest
{
    /**
     * Static fields shared by every test; they are set in start and released in stop.
     */
    private static AnnotationConfigApplicationContext s_context;
    private static ISiteService s_sites;
    private static IAuthenticatedUser s_admin;

    @BeforeAll
    static void start()
    {
        s_context = DomainApplication.start();
        s_sites = s_context.getBean(ISiteService.class);
        s_admin = s_context.getBean(IAuthorizationService.class).getAuthenticatedServiceProcessUser();
    }

    @AfterAll
    static void stop()
    {
        // The cleanup must run before close, because update gets its EntityManagerFactory from the
        // context.
        update("DELETE FROM sites WHERE url_namespace LIKE 'sitetest-%'");
        s_context.close();
    }

    private static Object update(String sql, Object... params)
    {
        // Each call gets a new EntityManager, and the finally block closes it even when the
        // statement fails before commit.
        EntityManager em = s_context.getBean(EntityManagerFactory.class).createEntityManager();
        try
        {
            em.getTransaction().begin();
            javax.persistence.Query query = em.createNativeQuery(sql);
            for (int i = 0; i < params.length; i++)
            {
                // JPA positional parameters are 1-based, which matches ?1 and ?2 in the SQL.
                query.setParameter(i + 1, params[i]);
            }
            // A statement with RETURNING yields one row, the new id; any other statement returns
            // its count of updated rows.
            Object result = sql.contains("RETURNING") ? query.getSingleResult() : query.executeUpdate();
            em.getTransaction().commit();
            return result;
        }
        finally
        {
            em.close();
        }
    }

    /** A new site; a user quota of -1 means none. */
    private static int insertSite(int userQuota)
    {
        // ?1 supplies both the name and the url namespace, and NULLIF turns -1 into a SQL NULL
        // quota, so insertSite(-1) stores no quota and insertSite(0) stores 0. The result is read
        // through Number because the native result type comes from the driver.
        return ((Number) update("INSERT INTO sites (name, url_namespace, luid, status, user_quota, content_admin_mode,"
            + " guest_access_enabled, support_access_enabled, user_visibility_id)"
            + " VALUES (?1, ?1, gen_random_uuid(), 'active', NULLIF(?2, -1), 2, false, false, 0) RETURNING id",
            "sitetest-" + UUID.randomUUID(), userQuota)).intValue();
    }

    @Test
    void siteIsFoundEveryWayTheCallersLookItUp()
    {
        ISite defaultSite = s_sites.getDefaultSite();
        int id = defaultSite.getId();
        // The default site is the one with an empty url namespace.
        assertEquals("", defaultSite.getUrlNamespace());
        assertEquals(id, s_sites.getSiteByLuid(defaultSite.getLuid()).getId());
        assertThrows(NotFoundException.class, () -> s_sites.getSiteByUrlNamespace("no-such-site"));

        // An IN filter on the single default-site id with a page of 10 must give exactly one
        // match.
        PageOfItems<ISiteSearchResult> names = s_sites.getSiteNamesForUser(s_admin,
            new FilterParams(new ArrayList<>(Arrays.asList(new FilterClause("id", FilterClause.Operator.IN,
                Arrays.asList(String.valueOf(id)))))), null, new PagingParams(0, 10));
        assertEquals(1, names.totalCount);
        assertEquals(defaultSite.getName(), names.itemsInPage.get(0).getName());

        ISiteSAMLConfigurationService saml = s_context.getBean(ISiteSAMLConfigurationService.class);
        // The SAML configuration's authentication domain id equals the default site's luid.
        assertEquals(defaultSite.getLuid(), saml.getOrCreateSAMLConfiguration(s_admin).getAuthenticationDomainId());
    }

    @Test
    void userQuotaAllowsLicensedUsersOnlyWhileTheSiteHasRoom()
    {
        // A site with a NULL quota has room; a quota of 0 has none.
        assertTrue(s_sites.hasAvailableUserQuota(s_admin, insertSite(-1)));
        assertFalse(s_sites.hasAvailableUserQuota(s_admin, insertSite(0)));
    }

    @Test
    void guestAccessIsReadFromTheSite()
    {
        ISiteSettingsService settings = s_context.getBean(ISiteSettingsService.class);
        int site = insertSite(-1);
        // The site is inserted with guest access off. The second read sees the direct SQL update,
        // so the setting comes from the site row.
        assertFalse(settings.isGuestEnabledOnSite(site));
        update("UPDATE sites SET guest_access_enabled = true WHERE id = ?1", site);
        assertTrue(settings.isGuestEnabledOnSite(site));
    }

    @Test
    void siteIterableWalksAllSitesPageByPage()
    {
        List<Integer> added = Arrays.asList(insertSite(-1), insertSite(-1), insertSite(-1));
        List<Integer> seen = new ArrayList<>();
        // A page size of 2 starting at -1 makes the walk cross several pages, since at least three
        // sites were added.
        SiteIterable.newSitesIterable(2, -1, s_admin, s_sites).forEach(site -> seen.add(site.getId()));
        assertTrue(seen.containsAll(added));
        // The number walked equals the site count, so no site is skipped or repeated across page
        // boundaries.
        assertEquals(s_sites.getSiteCount(s_admin), seen.size());
        List<Integer> ids = new ArrayList<>();
        SiteIterable.newSiteIdsIterable(s_admin, s_sites).forEach(ids::add);
        // The ids iterable gives the same ids in the same order as the full walk.
        assertEquals(seen, ids);
    }

    @Test
    void timeZoneSettingRejectsAZoneTogetherWithTheDefault()
    {
        // A zone together with use-default true is refused; a null zone with true means the
        // default; a zone with a null flag keeps the zone; an empty zone with false gives no
        // setting at all.
        assertThrows(IllegalArgumentException.class, () -> TimeZoneSetting.fromClientValues("GMT", true));
        assertTrue(TimeZoneSetting.fromClientValues(null, true).useDefaultTimeZone());
        assertEquals("GMT", TimeZoneSetting.fromClientValues("GMT", null).getTimeZone());
        assertNull(TimeZoneSetting.fromClientValues("", false));
    }

    @Test
    void siteParamsRebuildFromAnotherInstance()
    {
        SiteParams params = new SiteParams.SiteParametersBuilder().withSiteName("Sales").withUrlNamespace("sales")
            .withUserQuota(10).withSiteInviteEmailEnabled(false).withAlternativeFederationEngineEnabled(true).build();
        // fromSiteParams copies every field, so the rebuilt params are equal to the original.
        SiteParams copy = new SiteParams.SiteParametersBuilder().fromSiteParams(params).build();
        assertEquals(params, copy);
        assertFalse(copy.isSiteInviteEmailEnabled());
        // Changing only the federation flag breaks equality, so equals includes that field.
        assertNotEquals(params, new SiteParams.SiteParametersBuilder().fromSiteParams(params)
            .withAlternativeFederationEngineEnabled(false).build());
    }
}
