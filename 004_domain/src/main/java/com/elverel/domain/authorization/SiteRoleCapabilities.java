/*
 * Maps each site role to the capabilities it is granted and denied, and answers which default
 * capabilities a given user gets. Per-role default sets are computed once, at class load, into an
 * immutable map keyed by every SiteRole constant; lookups by user read only that map. The larger
 * granted/denied set pairs are also built at class load, each denied set being the complement of
 * its granted set within ALL_CAPS. Admin and metrics workbooks add a fixed interactor set on top
 * of the user's role defaults.
 */
package com.elverel.domain.authorization;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Sets.difference;
import static com.elverel.domain.authorization.InstrumentationKeys.SERVICE_NAME;
import static com.elverel.domain.authorization.InstrumentationKeys.UNEXPECTED_SITE_ROLE;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.elverel.aspects.RequestMetrics;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.instrumentation.Instrumentation;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Capabilities granted and denied for each site role.
 */
@RequestMetrics
public class SiteRoleCapabilities {

  /**
   * Extra capabilities unioned into a user's role defaults by
   * fetchCapsForMetricsAndAdminWorkbooks; it must be initialised before any call to that method,
   * which static field order guarantees.
   */
  private final static Set<Cap> INTERACTOR_CAPS_FOR_ADMIN_AND_METRICS_WORKBOOKS = ImmutableSet.of(
        Cap.filter,
        Cap.vud,
        Cap.exclude,
        Cap.keep_only,
        Cap.export_image,
        Cap.export_data,
        Cap.export_xml,
        Cap.stateful_url);

  /**
   * Built during class initialisation; initStaticCapsForSiteRoles reads none of the sets below, so
   * declaring this before ALL_CAPS is harmless, but it would break if that method began to use
   * them.
   */
  private final static Map<SiteRole, Set<Cap>> S_STATIC_CAPS_MAP = initStaticCapsForSiteRoles();
  /**
   * Universe for every complement below, so it must stay declared above all the difference(...)
   * fields or they would see null during static initialisation.
   */
  static final Set<Cap> ALL_CAPS = Sets.newHashSet(Cap.values());

  static final Set<Cap> SITE_ADMIN_CREATOR_CAPABILITIES =
          EnumSet.allOf(Cap.class);
  /**
   * Guava difference returns a live view; here it is always empty because the creator admin role
   * is granted every constant of Cap.
   */
  static final Set<Cap> SITE_ADMIN_CREATOR_DENIED_CAPABILITIES = difference(ALL_CAPS, SITE_ADMIN_CREATOR_CAPABILITIES);

  /**
   * Everything except the two pool and view-all-content capabilities; the matching denied set is
   * exactly those two.
   */
  static final Set<Cap> CREATOR_CAPABILITIES =
          difference(ALL_CAPS,
                  EnumSet.of(
                          Cap.operate_edge_pool,
                          Cap.can_view_all_content));
  static final Set<Cap> CREATOR_DENIED_CAPABILITIES = difference(ALL_CAPS, CREATOR_CAPABILITIES);

  /**
   * complementOf yields all Cap constants except the five authoring and saving capabilities
   * listed.
   */
  static final Set<Cap> SITE_ADMIN_EXPLORER_CAPABILITIES =
          EnumSet.complementOf(
                  EnumSet.of(
                          Cap.add_new_datasource,
                          Cap.web_authoring_for_flows,
                          Cap.create,
                          Cap.edit_published_connection,
                          Cap.xml_save_as));
  static final Set<Cap> SITE_ADMIN_EXPLORER_DENIED_CAPABILITIES = difference(ALL_CAPS, SITE_ADMIN_EXPLORER_CAPABILITIES);

  /**
   * Starts from the admin explorer set and removes three more, so a publisher is denied eight
   * capabilities in total: the five authoring ones plus these three.
   */
  static final Set<Cap> PUBLISHER_CAPABILITIES =
          difference(SITE_ADMIN_EXPLORER_CAPABILITIES,
                  EnumSet.of(
                          Cap.operate_edge_pool,
                          Cap.can_view_all_content,
                          Cap.can_query_other_users));
  static final Set<Cap> PUBLISHER_DENIED_CAPABILITIES = difference(ALL_CAPS, PUBLISHER_CAPABILITIES);

  static final Set<Cap> INTERACTOR_CAPABILITIES =
          EnumSet.of(
                  Cap.add_comment,
                  Cap.add_favorite,
                  Cap.add_tag,
                  Cap.change_hierarchy,
                  Cap.connect,
                  Cap.export_data,
                  Cap.export_image,
                  Cap.export_xml,
                  Cap.filter,
                  Cap.personal_space,
                  Cap.read,
                  Cap.select,
                  Cap.share_view,
                  Cap.tooltip,
                  Cap.view_comments,
                  Cap.vud,
                  Cap.web_authoring,
                  Cap.create_data_alert,
                  Cap.ask_data,
                  Cap.write_personal_space,
                  Cap.explain_data
                );
  /**
   * Any capability added to Cap later is denied to interactors unless listed above, because the
   * grant list is explicit rather than a complement.
   */
  static final Set<Cap> INTERACTOR_DENIED_CAPABILITIES = difference(ALL_CAPS, INTERACTOR_CAPABILITIES);

  /**
   * Unlicensed users get nothing; the denied set is ALL_CAPS itself rather than a computed
   * difference.
   */
  static final Set<Cap> UNLICENSED_CAPABILITIES = ImmutableSet.of();
  static final Set<Cap> UNLICENSED_DENIED_CAPABILITIES = ALL_CAPS;

  static final Set<Cap> GUEST_CAPABILITIES =
        ImmutableSet.of(
                        Cap.export_data,
                        Cap.export_image,
                        Cap.export_xml,
                        Cap.filter,
                        Cap.highlight,
                        Cap.exclude,
                        Cap.keep_only,
                        Cap.read,
                        Cap.select,
                        Cap.stateful_url,
                        Cap.tooltip,
                        Cap.url_link,
                        Cap.view_comments,
                        Cap.vud,
                        Cap.web_authoring,
                        Cap.explain_data);
  /**
   * Guest grants are an explicit list, so the denied set grows with every new Cap constant.
   */
  static final Set<Cap> GUEST_DENIED_CAPABILITIES = difference(ALL_CAPS, GUEST_CAPABILITIES);

  static final Set<Cap> BASIC_USER_CAPABILITIES =
          ImmutableSet.of(
                  Cap.add_comment,
                  Cap.connect,
                  Cap.export_image,
                  Cap.filter,
                  Cap.highlight,
                  Cap.read,
                  Cap.select,
                  Cap.stateful_url,
                  Cap.tooltip,
                  Cap.url_link,
                  Cap.view_comments,
                  Cap.export_data,
                  Cap.ask_data,
                  Cap.explain_data
          );
  /**
   * Like the guest set, but adds comment, connect and ask-data and drops XML export, filtering by
   * view data, exclude, keep-only and web authoring.
   */
  static final Set<Cap> BASIC_USER_DENIED_CAPABILITIES = difference(ALL_CAPS, BASIC_USER_CAPABILITIES);

    /**
     * Admin metrics workbooks grant a fixed set of interactor capabilities
     * in addition to the user's site role capabilities.
     */
  static Set<Cap> fetchCapsForMetricsAndAdminWorkbooks(final IUser user) {
    // A fresh mutable set so the union does not touch the shared immutable sets. Example: a VIEWER
    // gets its 5 role defaults plus these 8, with no overlap, giving 13.
    final Set<Cap> capabilities = Sets.newHashSet();
    capabilities.addAll(INTERACTOR_CAPS_FOR_ADMIN_AND_METRICS_WORKBOOKS);
    capabilities.addAll(fetchStaticCapsForUser(user));
    return capabilities;
  }

  /**
   * Iterating SiteRole.values() gives the map an entry for every constant, so lookups for a
   * non-null role never miss.
   */
  private static Map<SiteRole, Set<Cap>> initStaticCapsForSiteRoles() {
    final ImmutableMap.Builder<SiteRole, Set<Cap>> capsMap = ImmutableMap.builder();

    for (final SiteRole siteRole : SiteRole.values()) {
      capsMap.put(siteRole, getStaticCapsForSiteRole(siteRole));
    }

    return capsMap.build();
  }

  private static Set<Cap> getStaticCapsForSiteRole(final SiteRole siteRole) {
    // Several roles share one case group and thus equal default sets; adding a new SiteRole
    // constant without a case here reaches the default branch during class loading.
    switch (siteRole) {
      case CREATOR:
      case SITE_ADMIN_CREATOR:
        return ImmutableSet.of(
                Cap.tooltip,
                Cap.select,
                Cap.highlight,
                Cap.url_link,
                Cap.add_new_datasource,
                Cap.create_data_alert,
                Cap.ask_data
        );
      // Same as the creator defaults minus add_new_datasource.
      case EXPLORER:
      case SITE_ADMIN_EXPLORER:
      case EXPLORER_CAN_PUBLISH:
      case SUPPORT_USER:
        return ImmutableSet.of(
                Cap.tooltip,
                Cap.select,
                Cap.highlight,
                Cap.url_link,
                Cap.create_data_alert,
                Cap.ask_data
        );
      // Drops create_data_alert from the explorer defaults, leaving five.
      case VIEWER:
        return ImmutableSet.of(
                Cap.tooltip,
                Cap.select,
                Cap.highlight,
                Cap.url_link,
                Cap.ask_data
        );
      // No defaults at all for unlicensed users.
      case UNLICENSED:
        return ImmutableSet.of();
      // Guests keep only the four view-interaction defaults; ask_data is excluded.
      case GUEST:
        return ImmutableSet.of(
                        Cap.tooltip,
                        Cap.select,
                        Cap.highlight,
                        Cap.url_link
        );
      default:
        // Records a counter such as
        // service.authorization.getStaticCapsForSiteRole.unexpectedSiteRole.<role> before
        // throwing, so the failure is visible in metrics.
        Instrumentation.meter(String.join(".", SERVICE_NAME, "getStaticCapsForSiteRole", UNEXPECTED_SITE_ROLE, siteRole.toString()));
        // Because this runs inside static initialisation, the exception surfaces as a class
        // initialisation failure and the class becomes unusable.
        throw new IllegalStateException("Unknown case - " + siteRole);
    }
  }

  /**
   * @return set of default caps for a user based on their site role
   */
  static Set<Cap> fetchStaticCapsForUser(final IUser user) {
    final SiteRole siteRole = user.getSiteRole();
    // The map covers every role, so the check fails with NullPointerException only when the user's
    // site role is null.
    return checkNotNull(S_STATIC_CAPS_MAP.get(siteRole), "Unhandled site role: " + siteRole);
  }
}
