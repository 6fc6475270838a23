package com.elverel.domain.licensing;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.primitives.Ints;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.UsersFilter;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Factory for constructing {@link LicensingModel} instances for sites and the server.
 */
final class LicensingModelFactory {

  private final LicensingRoleService m_licensingRoleService;
  private final IServerLicenseService m_serverLicenseService;
  private final ISystemUserService m_systemUserService;
  private final IUserService m_userService;
  private final ISiteService m_siteService;

  public LicensingModelFactory(final LicensingRoleService licensingRoleService,
                               final IServerLicenseService serverLicenseService,
                               final ISystemUserService systemUserService,
                               final IUserService userService,
                               final ISiteService siteService) {
    m_licensingRoleService = licensingRoleService;
    m_serverLicenseService = serverLicenseService;
    m_systemUserService = systemUserService;
    m_userService = userService;
    m_siteService = siteService;
  }

  // TODO The site/system IDs should probably come from the passed in authUser, or the model
  //      instance should be tied to the specific site we're authenticated for
  // TODO Separate the return types for this and createSiteLicensingModel -- it's a bit too easy to confuse 

  public LicensingModel createSystemLicensingModel(final IAuthenticatedUser authUser) {

    // TODO Refactor server limit function to use same dynamic batching approach as user counting
    final LicensingModel.ICapacityLimitFunction getLimit = new ServerCapacityLimitFunction();

    // The server model counts users across the whole system through the system user service, not
    // per site.
    final LicensingModel.IUsedCapacityFunction getUsed = new ServerUserCountFunction(authUser);

    // The server model never records usage changes, and its Option.from(true) is the capped
    // setting.
    final ICapacityInstrumenter capacityInstrumenter = new DisableCapacityInstrumenter();

    // Each call builds fresh functions, so limits and counts are read when the model asks for
    // them, not when it is created.
    return new LicensingModel(getLimit, getUsed, m_licensingRoleService::hasCoreLicense,
                              capacityInstrumenter, LicensingModel.Option.from(true));
  }

  /**
   * Create a LicensingModel for a given site.
   */
  public LicensingModel createSiteLicensingModel(IAuthenticatedUser authUser, ISite site) {

    // Unlike the method below, this model reports usage changes for the site through
    // SiteCapacityInstrumenter.
    return createSiteLicensingModelHelper(authUser, site, new SiteCapacityInstrumenter(site));
  }

  /**
   * Create a LicensingModel for a given site without instrumentation of usage changes. This method
   * is intended for temporary computation of licensing user counts.
   */
  public LicensingModel createSiteLicensingModelWithoutInstrumentation(
      final IAuthenticatedUser authUser, final ISite site) {

    return createSiteLicensingModelHelper(authUser, site, new DisableCapacityInstrumenter());
  }

  /**
   * Create a LicensingModel for a given site with the {@link ICapacityInstrumenter provided} instrumenter.
   */
  private LicensingModel createSiteLicensingModelHelper(final IAuthenticatedUser authUser,
                                                        final ISite site,
                                                        final ICapacityInstrumenter capacityInstrumenter) {

    final LicensingModel.ICapacityLimitFunction capacityLimitFunction = new SiteCapacityLimitFunction(site);

    final LicensingModel.IUsedCapacityFunction usedCapacityFunction = new SiteUserCountFunction(authUser, site);

    // Whether limits are enforced depends on this per-site check, unlike the invalid-site model,
    // which is always capped.
    final boolean cappedModel = m_licensingRoleService.isSiteCapacityCheckEnabled(authUser, site.getId());
    return new LicensingModel(capacityLimitFunction, usedCapacityFunction,
                              m_licensingRoleService::hasCoreLicense, capacityInstrumenter,
                              LicensingModel.Option.from(cappedModel));
  }

  public LicensingModel createInvalidSiteLicensingModel(IAuthenticatedUser authUser, ISite site) {

    // A role with no configured limit gets a limit of ZERO here, so with the always-capped model
    // below it has no room.
    final LicensingModel.ICapacityLimitFunction capacityLimitFunction = new SiteCapacityLimitWithNullsAsZeroFunction(site);

    final LicensingModel.IUsedCapacityFunction usedCapacityFunction = new SiteUserCountFunction(authUser, site);

    final ICapacityInstrumenter capacityInstrumenter = new SiteCapacityInstrumenter(site);

    final boolean cappedModel = true; // this is the legacy capped-site model

    return new LicensingModel(capacityLimitFunction, usedCapacityFunction,
                              m_licensingRoleService::hasCoreLicense,
                              capacityInstrumenter, LicensingModel.Option.from(cappedModel));
  }

  /**
   * Retrieve the counts of users for each site role that is supported by the given licensing roles.
   */
  private Map<SiteRole, Integer> batchFetchCounts(final IAuthenticatedUser authUser, final int siteId,
                                                  final Set<LicensingRoleType> licensingRoles) {

    // A site role that maps to several requested licensing roles appears more than once in these
    // values; ImmutableSet.copyOf removes the repeats. An empty role set yields an empty site role
    // set.
    final Collection<SiteRole> siteRoles =
        Multimaps.filterKeys(LicensingModel.LICENSING_ROLE_TO_SITE_ROLE, Predicates.in(licensingRoles)).values();

    // With no UsersFilter set, every user in the requested site roles is counted.
    return m_userService.getUserCountsBySiteRolesForSite(authUser, siteId,
                                                         ImmutableSet.copyOf(siteRoles), EnumSet.noneOf(UsersFilter.class));
  }

  /**
   * Sum up user counts in each site role into totals for the licensing roles that map onto the site roles.
   *
   * @param licensingRoles the licensing roles to sum user counts for.
   * @param allUserCounts the user count per site role.
   * @return the total count for each licensing role.
   */
  private static Map<LicensingRoleType, Integer> sumUserCountsByLicensingRoles(
      final Set<LicensingRoleType> licensingRoles, final Map<SiteRole, Integer> allUserCounts) {

    final ImmutableMap.Builder<LicensingRoleType, Integer> map = ImmutableMap.builder();

    // Every requested licensing role gets an entry, even when none of its site roles have users.
    // The input is a Set, so the builder never sees a duplicate key.
    for (LicensingRoleType lr : licensingRoles) {

      map.put(lr, sumCountsForLicensingRole(lr, allUserCounts));
    }

    return map.build();
  }

  private static int sumCountsForLicensingRole(final LicensingRoleType licensingRole,
                                               final Map<SiteRole, Integer> allUserCounts) {
    // Site roles missing from allUserCounts add nothing. For example, site roles counted 3 and 2
    // plus one absent role sum to 5.
    final Set<SiteRole> siteRoles = LicensingModel.LICENSING_ROLE_TO_SITE_ROLE.get(licensingRole);
    Map<SiteRole, Integer> relevantEntries = Maps.filterKeys(allUserCounts, Predicates.in(siteRoles));
    return relevantEntries.values().stream().mapToInt(Integer::intValue).sum();
  }

  /**
   * Retrieve the maximum user count allowed for the given site and licensing role.
   *
   * @param site the site to get user limits for.
   * @param licensingRole the licensing role to get the user limit for.
   * @return the maximum users that can be used in the site with the given license role at the moment.
   */
  private Integer getMaxSiteCapacity(final ISite site, final LicensingRoleType licensingRole) {

    // A null site fails here with message "site", before the licensing role service is called.
    Preconditions.checkNotNull(site, "site");

    // The Integer result may be null. SiteCapacityLimitFunction passes it straight to
    // CapacityCounter.valueOf, while the nulls-as-zero variant turns it into ZERO.
    return m_licensingRoleService.getTierCapacityForOnlineLegacySite(licensingRole, site.getId());
  }

  private final class SiteUserCountFunction implements LicensingModel.IUsedCapacityFunction {

    private final IAuthenticatedUser m_authUser;
    private final ISite m_site;

    public SiteUserCountFunction(IAuthenticatedUser authUser, ISite site) {
      m_authUser = authUser;
      m_site = site;
    }

    @Override
    public Map<LicensingRoleType, Integer> batchGet(final Set<LicensingRoleType> licensingRoles) {

      // TODO Handle twiddling of ISiteService vs ISystemUserService. Perhaps the site service should delegate
      //      to the system user (which can be cached) safely?
      final int siteId = Objects.requireNonNull(m_site.getId(), "site id");

      // All requested roles are fetched in one query and summed afterwards. A site without an id
      // fails just above with a NullPointerException.
      final Map<SiteRole, Integer> allUserCounts =
          batchFetchCounts(m_authUser, siteId, licensingRoles);

      return sumUserCountsByLicensingRoles(licensingRoles, allUserCounts);
    }

    @Override
    public String toString() {
      return getClass().getSimpleName();
    }
  }

  /**
   * Limits come from the legacy tier capacity for this site, and a null limit is passed through
   * unchanged.
   */
  private final class SiteCapacityLimitFunction implements LicensingModel.ICapacityLimitFunction {

    private final ISite m_site;

    private SiteCapacityLimitFunction(ISite site) {
      m_site = site;
    }

    @Override
    public CapacityCounter get(final LicensingRoleType r) {

      return CapacityCounter.valueOf(getMaxSiteCapacity(m_site, r));
    }

    @Override
    public String toString() {
      return getClass().getSimpleName();
    }
  }

  /**
   * Same limit source as SiteCapacityLimitFunction, but a null limit becomes CapacityCounter.ZERO.
   */
  private final class SiteCapacityLimitWithNullsAsZeroFunction implements LicensingModel.ICapacityLimitFunction {

    private final ISite m_site;

    public SiteCapacityLimitWithNullsAsZeroFunction(ISite site) {
      m_site = site;
    }

    @Override
    public CapacityCounter get(final LicensingRoleType r) {

      final Integer maxSiteCapacity = getMaxSiteCapacity(m_site, r);
      return maxSiteCapacity == null ? CapacityCounter.ZERO : CapacityCounter.valueOf(maxSiteCapacity);
    }

    @Override
    public String toString() {
      return getClass().getSimpleName();
    }
  }

  private final class ServerUserCountFunction implements LicensingModel.IUsedCapacityFunction {

    private final IAuthenticatedUser m_authUser;

    public ServerUserCountFunction(IAuthenticatedUser authUser) {
      m_authUser = authUser;
    }


    @Override
    public Map<LicensingRoleType, Integer> batchGet(Set<LicensingRoleType> licensingRoles) {

      final Map<LicensingRoleType, Long> counts = m_systemUserService.getSystemUserCountBatch(m_authUser, licensingRoles);

      ImmutableMap.Builder<LicensingRoleType, Integer> results = ImmutableMap.builder();

      // Roles without any users are missing from the returned map, so they are filled in with 0
      // to cover every requested role.
      for (LicensingRoleType lr : licensingRoles) {
        if (counts.containsKey(lr)) {
          // Counts come back as long. saturatedCast clamps anything above Integer.MAX_VALUE to
          // Integer.MAX_VALUE instead of wrapping.
          results.put(lr, Ints.saturatedCast(counts.get(lr)));
        }
        else {
          results.put(lr, 0);
        }
      }
      return results.build();
    }

    @Override
    public String toString() {
      return getClass().getSimpleName();
    }
  }

  private final class ServerCapacityLimitFunction implements LicensingModel.ICapacityLimitFunction {

    @Override
    public CapacityCounter get(final LicensingRoleType r) {
      
      // With a core license, roles flagged unlimited skip the server license lookup.
      if(m_licensingRoleService.hasCoreLicense() && LicensingModel.isUnlimitedIfCoreLicense(r)) {
        return CapacityCounter.UNLIMITED;
      }

      // Every other role is limited by the capacity in the server license.
      return CapacityCounter.valueOf(m_serverLicenseService.getCapacity(r));
    }

    @Override
    public String toString() {
      return getClass().getSimpleName();
    }
  }
}
