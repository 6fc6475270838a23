package com.elverel.domain.user.service;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.IExternalUser;
import com.elverel.domain.user.IExternalUserProvider;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.impl.UserActionParams;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncWithExternalSystemLogic {
    private final ImportSiteUserLogic m_importSiteUserLogic;
    private final IExternalUserProvider m_onlineUserProvider;
    private final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;
    private final ISiteService m_siteService;
    private final IAppConfig m_app;

    private final Logger m_logger = LoggerFactory.getLogger(SyncWithExternalSystemLogic.class);
    private static final String FEDRAMP_USER_MANAGEMENT_CHANGES =
            "wgserver.fedramp_user_management_changes";

    @Autowired
    public SyncWithExternalSystemLogic(ImportSiteUserLogic importSiteUserLogic,
            IExternalUserProvider onlineUserProvider, IDomainService domainService,
            ISiteSAMLConfigurationService siteSAMLConfigurationService, ISiteService siteService,
            IAppConfig app) {
        m_importSiteUserLogic = importSiteUserLogic;
        m_onlineUserProvider = onlineUserProvider;
        m_siteSAMLConfigurationService = siteSAMLConfigurationService;
        m_siteService = siteService;
        m_app = app;
    }

    // Invites the user through the external user provider and builds the params from the result.
    private UserActionParams paramsForTableauIdUser(IAuthenticatedUser authUser, String email,
            SiteRole siteRole) {
        IExternalUser externalUser = m_onlineUserProvider.inviteUser(authUser, email);
        UserActionParams p = UserActionParams.createFromExternalUser(externalUser, null, siteRole);
        return p;
    }

    // Creates a third party site user for a site with appropriate domain and username
    // building the UserActionParams from the site data.
    private UserActionParams paramsForThirdPartyUser(IAuthenticatedUser authUser, String email,
            SiteRole siteRole, ISite site, SiteUserAuthSetting authSetting) {
        String authUserId = m_siteSAMLConfigurationService.getAuthUserId(site.getLuid(), email);
        String domainName = m_siteSAMLConfigurationService.getOrCreateSAMLConfiguration(authUser)
                .getAuthenticationDomainId();
        return UserActionParams.createThirdPartyUser(email, domainName, authUserId, null, siteRole,
                authSetting);
    }

    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",
        justification = "legacy code")
    User syncUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, String email,
            SiteRole siteRole, SiteUserAuthSetting authSetting,
            EnumSet<UserActionResultCode> actionResults) {
        final boolean fedrampUserManagementChanges =
                m_app.getBool(FEDRAMP_USER_MANAGEMENT_CHANGES);
        // get site object once
        ISite site = m_siteService.getSite(authUser);

        // if the FedRAMP changes are enabled and the site already has internally authenticated users
        // then don't allow more internally authenticated users to be created
        // note that if the site has default site users as well as TABID_WITH_MFA site users we will
        // prohibit creating a user with either authentication setting which is why we just call
        // siteHasInternallyAuthenticatedUsers instead of actually checking to see if authSetting
        // matches
        if (fedrampUserManagementChanges && authSetting.isInternal() &&
            m_siteSAMLConfigurationService.siteHasInternallyAuthenticatedUsers(authUser, site)) {
            throw new InvalidParameterException(UserErrorCode.USER_INVALID_AUTHENTICATION_SETTING,
                "FedRAMP only allows one user with internal (DEFAULT or TABID_WITH_MFA) " +
                    "authentication setting");
        }

        final UserActionParams params;
        switch (authSetting) {
            case DEFAULT:
                params = paramsForTableauIdUser(authUser, email, siteRole);
                break;
            case TABID_WITH_MFA:
                // also invite the user through the external user provider
                m_onlineUserProvider.inviteUser(authUser, email);

                // fall through
            default:
                // a third party user
                params = paramsForThirdPartyUser(authUser, email, siteRole, site, authSetting);
                break;
        }

        User user = m_importSiteUserLogic.importExternalUser(tracker, authUser, params,
            actionResults);

        return user;
    }

    User syncExternalUser(IPendingItemsTracker tracker, IAuthenticatedUser actor,
            String emailAddress, SiteRole siteRole, EnumSet<UserActionResultCode> actionResults,
            String externalId, String domain, String displayName) {
        UserActionParams userData = UserActionParams.createThirdPartyUser(emailAddress, domain,
                externalId, null, siteRole, SiteUserAuthSetting.DEFAULT);
        userData.setDisplayName(displayName);

        return m_importSiteUserLogic.importUser(tracker, actor, userData, actionResults);
    }
}
