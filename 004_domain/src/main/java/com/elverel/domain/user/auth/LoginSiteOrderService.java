/*
 * Builds the ordered list of sites a system user will try during login, picking one of two
 * strategies by whether the LicenseUponLogin feature is active. Both strategies fetch the user's
 * membership sites from IUserService and throw PermissionDeniedException when there are none. They
 * throw AmbiguousSiteException when the caller forbids multiple sites and more than one is found.
 * With external site lookup, sites from all pods are ranked by ISiteComparatorWithRemote using the
 * URL namespaces of the local sites. Otherwise local sites are ordered by status: active, then
 * locked, then suspended.
 */
package com.elverel.domain.user.auth;

import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteLimitedView;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.exceptions.AmbiguousSiteException;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 *  Logic for obtaining the ordered list of sites a user will try to log in to
 */

@Component
public class LoginSiteOrderService implements ILoginSiteOrderService {

    private final Logger m_logger = LoggerFactory.getLogger(LoginSiteOrderService.class);

    /**
     * Supplies the site memberships, both on this pod and across all pods.
     */
    private final IUserService m_userService;
    /**
     * Consulted on each call to choose the ordering strategy.
     */
    private final IFeatureActivationService m_featureActivationService;

    @Autowired
    public LoginSiteOrderService(IUserService userService, IFeatureActivationService featureActivationService) {
        m_userService = userService;
        m_featureActivationService = featureActivationService;
    }

    @Override
    public LinkedList<ISiteLimitedView> getListOfSitesForLoginInOrder(final ISystemUser sysUser, boolean failIfUserCanLoginToMultipleSites, boolean isSiteLookupExternal) throws AmbiguousSiteException {
        // The feature is checked on every call, so toggling it changes the strategy without
        // rebuilding this service.
        if(m_featureActivationService.isFeatureActive("LicenseUponLogin")) {
            return getListOfSitesInLicenseUponLoginOrder(sysUser, failIfUserCanLoginToMultipleSites, isSiteLookupExternal);
        }
        return getListOfSitesInTraditionalOrder(sysUser, failIfUserCanLoginToMultipleSites, isSiteLookupExternal);
    }

    private LinkedList<ISiteLimitedView> getListOfSitesInTraditionalOrder(final ISystemUser sysUser, boolean failIfUserCanLoginToMultipleSites, boolean isSiteLookupExternal) throws AmbiguousSiteException {
        // This check rejects the user before any external lookup, so a user with no local
        // membership fails even when external lookup is on.
        final SortedSet<ISite> localSites = m_userService.getSitesWithMembership(sysUser.getSystemUserId());
        if (localSites.isEmpty()) {
            throw new PermissionDeniedException(CommonErrorCode.SITE_USER_NOT_FOUND, "user {" + sysUser.getQualifiedName() + "} does not have permission on any site");
        }

        // Local lookup checks ambiguity here against the local sites. In external mode the check
        // happens instead in getSiteLimitedViews against the all-pods set, so two local sites with
        // external lookup do not throw at this point.
        if (!isSiteLookupExternal && failIfUserCanLoginToMultipleSites && localSites.size() > 1) {
            throw new AmbiguousSiteException("Multiple Sites found for the user", localSites);
        }

        // Filled only in external mode, where the comparator uses it to tell local sites from
        // remote ones.
        final HashSet<String> localSiteUrls = new HashSet<String>();
        PriorityQueue<ISiteLimitedView> sites;
        if (isSiteLookupExternal) {
            final SortedSet<ISiteLimitedView> allSites = getSiteLimitedViews(sysUser, failIfUserCanLoginToMultipleSites);
            for (final ISiteLimitedView site : localSites) {
                localSiteUrls.add(site.getUrlNamespace());
            }
            // Capacity is only a sizing hint. The order comes from the comparator, which puts
            // status first and local before remote within a status.
            sites = new PriorityQueue<>(allSites.size(), new ISiteComparatorWithRemote(localSiteUrls));
            sites.addAll(allSites);
        } else {
            // Local-only order is status first, then URL namespace, so an active site 'b' precedes
            // a locked site 'a'.
            sites = new PriorityQueue<>(localSites.size(), new ISiteComparatorLocalOnly());
            sites.addAll(localSites);
        }

        // Drain the queue so the list follows the comparator's order
        final LinkedList<ISiteLimitedView> result = new LinkedList<>();
        while (!sites.isEmpty()) {
            result.add(sites.poll());
        }

        logSiteNamesInOrder(sysUser, result);

        return result;
    }

    private void logSiteNamesInOrder(ISystemUser sysUser, LinkedList<ISiteLimitedView> sites) {
        StringBuilder sitesInOrder = new StringBuilder();
        // Produces, for example, User with ID 7 will try to log in to sites in this order : {'a',
        // 'b'}.
        sitesInOrder.append("User with ID ").append(sysUser.getId()).append(" will try to log in to sites in this order : {");
        boolean isFirst = true;
        for (final ISiteLimitedView site : sites) {
            // The flag puts a separator before every name except the first.
            if (isFirst) {
                isFirst = false;
            } else {
                sitesInOrder.append(", ");
            }
            sitesInOrder.append("'").append(site.getUrlNamespace()).append("'");
        }
        sitesInOrder.append('}');

        m_logger.debug(sitesInOrder.toString());
    }

    private LinkedList<ISiteLimitedView> getListOfSitesInLicenseUponLoginOrder(final ISystemUser sysUser, boolean failIfUserCanLoginToMultipleSites, boolean isSiteLookupExternal) throws AmbiguousSiteException {
        List<ISite> localSites;
        LinkedList<ISiteLimitedView> sites;
        m_logger.info("Obtaining a list of sites in order required for License Upon Login feature");
        // This path takes a List from a different service call, and getLocalSitesInOrder keeps
        // that list's order within each status bucket.
        localSites = m_userService.getSitesWithMembershipToLogin(sysUser.getSystemUserId());
        if (localSites.isEmpty()) {
            throw new PermissionDeniedException(CommonErrorCode.SITE_USER_NOT_FOUND, "user {" + sysUser.getQualifiedName() + "} does not have permission on any site");
        }

        if (!isSiteLookupExternal && failIfUserCanLoginToMultipleSites && localSites.size() > 1) {
            throw new AmbiguousSiteException("Multiple Sites found for the user", localSites);
        }

        // Created empty here and filled by getExternalSitesInOrder before its comparator uses it.
        final HashSet<String> localSiteUrls = new HashSet<String>();
        if (isSiteLookupExternal) {
            sites = getExternalSitesInOrder(sysUser, failIfUserCanLoginToMultipleSites, localSites, localSiteUrls);
        } else {
            sites = getLocalSitesInOrder(sysUser, localSites);
        }

        return sites;
    }

    private LinkedList<ISiteLimitedView> getLocalSitesInOrder(final ISystemUser sysUser, List<ISite> localSites) {
        final LinkedList<ISiteLimitedView> sites = new LinkedList<>();
        List<ISite> activeSites = new LinkedList<>();
        List<ISite> lockedSites = new LinkedList<>();
        List<ISite> suspendedSites = new LinkedList<>();

        // Splitting into status buckets keeps each site's relative order from the input list.
        // Statuses other than active, locked and suspended hit the default case and are left out
        // of the result.
        for (final ISite site : localSites) {
            switch(site.getStatus()) {
                case active:
                    activeSites.add(site);
                    break;
                case locked:
                    lockedSites.add(site);
                    break;
                case suspended:
                    suspendedSites.add(site);
                    break;
                default:
                    break;
            }
        }

        // Concatenating the buckets gives active, then locked, then suspended, without sorting by
        // URL namespace as the traditional path does.
        sites.addAll(activeSites);
        sites.addAll(lockedSites);
        sites.addAll(suspendedSites);

        m_logger.info("Finished obtaining a list of local sites in order required for License Upon Login feature");

        logSiteNamesInOrder(sysUser, sites);

        return sites;
    }

    private LinkedList<ISiteLimitedView> getExternalSitesInOrder(final ISystemUser sysUser, boolean failIfUserCanLoginToMultipleSites, List<ISite> localSites, HashSet<String> localSiteUrls) throws AmbiguousSiteException {
        final SortedSet<ISiteLimitedView> allSites = getSiteLimitedViews(sysUser, failIfUserCanLoginToMultipleSites);
        LinkedList<ISiteLimitedView> sites;
        // Records the local URL namespaces into the caller's set, which the comparator below then
        // reads.
        for (final ISiteLimitedView site : localSites) {
            localSiteUrls.add(site.getUrlNamespace());
        }
        final PriorityQueue<ISiteLimitedView> sitesQueue = new PriorityQueue<>(allSites.size(), new ISiteComparatorWithRemote(localSiteUrls));
        sitesQueue.addAll(allSites);
        // Drain the queue so the list follows the comparator's order
        sites = new LinkedList<>();
        while (!sitesQueue.isEmpty()) {
            sites.add(sitesQueue.poll());
        }

        m_logger.info("Finished obtaining a list of external sites in order required for License Upon Login feature");

        logSiteNamesInOrder(sysUser, sites);

        return sites;
    }

    private SortedSet<ISiteLimitedView> getSiteLimitedViews(final ISystemUser sysUser, boolean failIfUserCanLoginToMultipleSites) throws AmbiguousSiteException {
        // Sites across all pods, used only on the external lookup paths, so the ambiguity check
        // here counts remote sites too.
        final SortedSet<ISiteLimitedView> allSites = m_userService.getSitesWithMembershipAcrossAllPods(sysUser.getSystemUserId());
        if (failIfUserCanLoginToMultipleSites && allSites.size() > 1) {
            throw new AmbiguousSiteException("Multiple Sites found for the user", allSites);
        }
        return allSites;
    }

    private class ISiteComparatorLocalOnly implements Comparator<ISiteLimitedView> {
        @Override
        public int compare(final ISiteLimitedView s1, final ISiteLimitedView s2)
        {
            // Ties on status are broken by URL namespace, so sites with distinct namespaces get a
            // definite order.
            if (s1.getStatus() == s2.getStatus()) {
                //Sort by urlNamespace
                return s1.getUrlNamespace().compareTo(s2.getUrlNamespace());
            }

            // Active sorts before any other status.
            if (s1.getStatus() == ISite.Status.active) {
                return -1;
            }

            if (s2.getStatus() == ISite.Status.active) {
                return 1;
            }

            // Neither site is active and the statuses differ, so locked comes first: locked vs
            // suspended gives -1, and suspended vs locked gives 1.
            if (s1.getStatus() == ISite.Status.locked) {
                return -1;
            }
            else {
                return 1;
            }
        }
    }

    private class ISiteComparatorWithRemote extends ISiteComparatorLocalOnly {
        /**
         * Shared with the caller. The queue reads it on every comparison, so it must be filled
         * before sites are added.
         */
        private final HashSet<String> m_localSiteUrls;

        ISiteComparatorWithRemote(final HashSet<String> localSiteUrls) {
            m_localSiteUrls = localSiteUrls;
        }

        @Override
        public int compare(final ISiteLimitedView s1, final ISiteLimitedView s2)
        {
            // Locality decides only between sites of the same status, so an active remote site
            // still precedes a locked local one.
            if (s1.getStatus() == s2.getStatus()) {
                boolean isLocal1 = m_localSiteUrls.contains(s1.getUrlNamespace());
                boolean isLocal2 = m_localSiteUrls.contains(s2.getUrlNamespace());
                if (isLocal1 != isLocal2) {
                    return isLocal1 ? -1 : 1;
                }
                //Sort local sites like in parent class, but then sort remote sites by urlNamespace
            }

            // Handles sites whose statuses differ. It also breaks ties by URL namespace when both
            // sites are local or both are remote with equal status.
            return super.compare(s1, s2);
        }
    }
}
