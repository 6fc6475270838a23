/*
 * Resolves session tokens, session ids and API tokens back into authenticated users, and turns
 * credentials (password, SSO, OpenID Connect, OAuth, refresh token or a bare system user id) into
 * a site user with a new session. Credential paths go through authenticate or getSystemUserOrFail,
 * which get an identity from the security manager and match it to a system user, either by stored
 * identity records or by domain and name, depending on whether legacy identity matching is
 * disabled. Login paths then map the system user onto a site user through getSiteUser, reject
 * blocklisted or unlicensed roles, and call createAuthenticatedUser to audit the login and create
 * the session. Every lookup runs as the service process user. Steps that depend on a site are
 * wrapped in cross-site or single-site query handlers so they run under the intended site
 * isolation scope.
 */
package com.elverel.domain.user.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.tableau.siteisolation.NotSiteIsolated;
import com.elverel.core.FeatureFlags;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.exceptions.ApiTokenNotFoundException;
import com.elverel.domain.exceptions.CertificateUserNotFoundLoginFailedException;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.exceptions.InvalidRefreshTokenException;
import com.elverel.domain.exceptions.InvalidSessionException;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.SiteNotFoundException;
import com.elverel.domain.exceptions.UnlicensedUserLoginFailedException;
import com.elverel.domain.exceptions.UserNotFoundException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.site.IPodAwarenessService;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.AuthenticatedUser;
import com.elverel.domain.user.ExternalUserIdentity;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.ISystemUserWithAttributes;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SSOCredential;
import com.elverel.domain.user.SessionlessUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserWithAttributesImpl;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.auth.ApiToken;
import com.elverel.domain.user.auth.ApiTokenKey;
import com.elverel.domain.user.auth.AuthenticationType;
import com.elverel.domain.user.auth.Credential;
import com.elverel.domain.user.auth.IApiTokenService;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IAuthenticationService;
import com.elverel.domain.user.auth.IAuthenticationType;
import com.elverel.domain.user.auth.IRefreshToken;
import com.elverel.domain.user.auth.IRefreshTokenService;
import com.elverel.domain.user.auth.ISession;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.OAuthCredential;
import com.elverel.domain.user.auth.OAuthProvider;
import com.elverel.domain.user.auth.RemoteIPChain;
import com.elverel.domain.user.auth.SessionParameters;
import com.elverel.domain.user.auth.UserCredential;
import com.elverel.domain.user.auth.identity.service.ISystemUserIdentityService;
import com.elverel.domain.user.configuration.ISAMLConfiguration;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.InsufficientLicenseException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.openid.OpenIDConnectHelper;
import com.elverel.domain.user.openid.OpenIDCredential;
import com.elverel.domain.user.service.utils.EndeavourAuthEventUtils;
import com.elverel.samlauthentication.shared.ISAMLSingleLogoutAvailabilityService;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring singleton whose only state is final injected collaborators and a static logger, so all
 * per-request data travels through method arguments, sessions and the injected services.
 */
@Service
/**
 * For most methods that are annotated with Transactional, any exception that is thrown (checked or unchecked)
 * will cause the transaction to be rolled back.
 */
public class AuthenticationService implements IAuthenticationService {

	/**
	 * Gives the configured authentication type and mode; authenticate reads it to choose its
	 * failure code, and getUserIdentityFromActiveDirectory uses it as a guard.
	 */
	private final IAuthenticationConfigurationService m_authenticationConfigService;
	private final ISystemUserService m_systemUserService;
	private final ISiteService m_siteService;
	private final ISiteSettingsService m_siteSettingsService;
	private final ISessionService m_sessionService;
	private final IUserService m_userService;
	private final IGroupService m_groupService;
	/**
	 * Decides whether the License Upon Login site role upgrade runs during getSiteUser.
	 */
	private final IFeatureActivationService m_featureActivationService;
	private final IUserManagementService m_userMgmtService;
	private final IUserAuditingService m_userAuditingService;
	/**
	 * Turns a Credential into a UserIdentity; every caller here treats a null result as failed
	 * validation.
	 */
	private final com.elverel.domain.user.SecurityManager m_secManager;
	@SuppressWarnings("unused")
	private final IUserDao m_userDao;
	private final IAuthorizationService m_authorizationService;
	/**
	 * Builds OpenID Connect redirects and clears stored subjects for one or all users.
	 */
	private final OpenIDConnectHelper m_openIDConnectHelper;
	/**
	 * Together with m_samlConfiguration this decides isLogoutEnabled: configuration gates it
	 * server-wide, and this service answers per user.
	 */
	private final ISAMLSingleLogoutAvailabilityService m_samlSingleLogoutAvailabilityService;
    private final ISAMLConfiguration m_samlConfiguration;
    /**
     * Enforces actor rules: system admin for subject resets and a session that is not
     * site-restricted for switching sites.
     */
    private final UserActionPermissionHelper m_userActionPermissionHelper;
	private final IAppConfig m_app;
	private final IApiTokenService m_apiTokenService;
	/**
	 * Consulted only for system admins in verifySystemAdminAllowedToLogin; a non-admin passes
	 * whatever its IP chain.
	 */
	private final RemoteIPWhiteListChecker m_remoteIPWhiteListChecker;
	private final IPendingItemsTrackerFactory m_trackerFactory;
	private final IPodAwarenessService m_podAwarenessService;
	/**
	 * The cross-site handler and the single-site handler below set the site isolation scope that
	 * wrapped lookups and session creation run under.
	 */
	private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
	private final IRefreshTokenService m_refreshTokenService;
	private final ISingleSiteQueryHandler m_singleSiteQueryHandler;
	private final IUserIdentityService m_userIdentityService;
	private final ISystemUserIdentityService m_systemUserIdentityService;
	/**
	 * Its isLegacyIdentityMatchingDisabled flag chooses between identity-record matching and
	 * domain/name or auth-user-id matching in authenticate and getSystemUser.
	 */
	private final IUserIdentityConfiguration m_userIdentityConfiguration;

    private static Logger s_logger = LoggerFactory.getLogger(AuthenticationService.class);

	/**
	 * Constructor injection that only stores each collaborator; nothing is validated or started
	 * here.
	 */
	@Autowired
	public AuthenticationService(
			ISystemUserService systemUserService,
			ISessionService sessionService,
			IUserService userService,
			IGroupService groupService,
			IFeatureActivationService featureActivationService,
			IUserManagementService userMgmtService,
			IUserAuditingService userAuditingService,
			ISiteService siteService,
			ISiteSettingsService siteSettingsService,
			com.elverel.domain.user.SecurityManager secManager,
			IUserDao userDao,
			IAuthorizationService authorizationService,
			IAuthenticationConfigurationService authenticationConfigService,
			OpenIDConnectHelper openIDConnectHelper,
			ISAMLSingleLogoutAvailabilityService samlSingleLogoutAvailabilityService,
			ISAMLConfiguration samlConfiguration,
			UserActionPermissionHelper userActionPermissionHelper,
			IAppConfig app,
			IApiTokenService apiTokenService,
			RemoteIPWhiteListChecker remoteIPWhiteListChecker,
			IPendingItemsTrackerFactory trackerFactory,
			IPodAwarenessService podAwarenessService,
			ICrossSiteQueryHandler crossSiteQueryHandler,
			IRefreshTokenService refreshTokenService,
			ISingleSiteQueryHandler singleSiteQueryHandler,
			IUserIdentityService userIdentityService,
			ISystemUserIdentityService systemUserIdentityService,
			IUserIdentityConfiguration userIdentityConfiguration) {
		m_systemUserService = systemUserService;
		m_sessionService = sessionService;
		m_userService = userService;
		m_groupService = groupService;
		m_featureActivationService = featureActivationService;
		m_userMgmtService = userMgmtService;
		m_userAuditingService = userAuditingService;
		m_siteService = siteService;
		m_siteSettingsService = siteSettingsService;
		m_secManager = secManager;
		m_userDao = userDao;
		m_authorizationService = authorizationService;
		m_authenticationConfigService = authenticationConfigService;
		m_openIDConnectHelper = openIDConnectHelper;
		m_samlSingleLogoutAvailabilityService = samlSingleLogoutAvailabilityService;
		m_samlConfiguration = samlConfiguration;
		m_userActionPermissionHelper = userActionPermissionHelper;
		m_app = app;
		m_apiTokenService = apiTokenService;
		m_remoteIPWhiteListChecker = remoteIPWhiteListChecker;
		m_trackerFactory = trackerFactory;
		m_podAwarenessService = podAwarenessService;
		m_crossSiteQueryHandler = crossSiteQueryHandler;
		m_refreshTokenService = refreshTokenService;
		m_singleSiteQueryHandler = singleSiteQueryHandler;
		m_userIdentityService = userIdentityService;
		m_systemUserIdentityService = systemUserIdentityService;
		m_userIdentityConfiguration = userIdentityConfiguration;
	}

	/**
	 * Interface entry point that never accepts scoped session tokens; the lookup, a possible
	 * guest-session delete and the access-time update all run in one transaction that rolls back
	 * on any exception, checked ones included.
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class })
	@NotSiteIsolated
	public IAuthenticatedUser resolveAuthToken(String authToken, boolean extendSession) throws MissingDataException {
		return internalResolveAuthToken(authToken, extendSession, false);
	}

	/**
	 * Same as above, but the caller decides whether scoped session tokens are accepted.
	 */
	@Transactional(rollbackFor = { Exception.class })
	@NotSiteIsolated
	public IAuthenticatedUser resolveAuthToken(String authToken, boolean extendSession, boolean allowScopedSession) throws MissingDataException {
		return internalResolveAuthToken(authToken, extendSession, allowScopedSession);
	}


	/*
	 * The "allowScopedSession" flag controls whether scoped session tokens are accepted when looking up the session.
	 */
	private IAuthenticatedUser internalResolveAuthToken(String authToken, boolean extendSession, boolean allowScopedSession) throws MissingDataException {

		// A null session means the token is unknown or has expired, and it is reported as
		// MissingDataException rather than as a login failure.
		ISession getSession = m_sessionService.findBySessionToken(authToken, allowScopedSession);
		if (getSession == null) {
			throw new MissingDataException(String.format("Failed to find the session {%s}, the session might have expired.", authToken),
					new ServerStatusInfo(new TableauErrorCode(-1509772253), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
		}

		return getAuthenticatedUserForSession(getSession, extendSession);
	}

	@Transactional(rollbackFor = { Exception.class })
	@NotSiteIsolated
	public IAuthenticatedUser resolveSessionId(String sessionId, boolean extendSession) throws MissingDataException {
		// Lookup by session id rather than by token, so the scoped-session switch does not apply
		// here.
		ISession getSession = m_sessionService.findBySessionId(sessionId);
		if (getSession == null) {
			throw new MissingDataException(String.format("Failed to find the session {%s}, the session might have expired.", sessionId),
					new ServerStatusInfo(new TableauErrorCode(-1164873606), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
		}

		return getAuthenticatedUserForSession(getSession, extendSession);
	}

	/**
	 * Shared validation for the token and id lookups: it rejects guest sessions (deleting them),
	 * unlicensed users and the cases the active-site check refuses, then wraps the session with
	 * its site details and, on request, refreshes the access time.
	 */
	private IAuthenticatedUser getAuthenticatedUserForSession(ISession session, boolean extendSession) throws MissingDataException {

		if (session.isUserForSessionGuest()) {
			// guest sessions are not valid here; remove the session
			m_sessionService.deleteSession(session.getSessionId());
			throw new MissingDataException(String.format("Failed to find a valid session. Session found was for a guest."),
					new ServerStatusInfo(new TableauErrorCode(-1519190643), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
		}

		// The site is resolved first because both the unlicensed error message and the active-site
		// check below need it.
		ISite site = m_siteService.getSite(session.getUser());
		if (isUnlicensedUser(session.getUser())) {
			throw new MissingDataException(String.format("User {%s} has no license on the site {%s}", session.getUser().getQualifiedName(), site.getUrlNamespace()),
					new ServerStatusInfo(new TableauErrorCode(-373650424), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
		}
		// The returned user is ignored here; only an exception from the check stops the lookup.
		AuthenticationChecks.requireSystemAdminOrActiveSite(session.getUser(), site);

		IAuthenticatedUser authUser = makeAuthenticatedUser(session, site);

		// The access time is touched only when asked, so a caller can inspect a session without
		// extending it.
		if (extendSession) {
			m_sessionService.updateSessionAccessTime(authUser);
		}
		return authUser;
	}

	/**
	 * Builds a user with no session from an API token: it verifies the token for the scope, loads
	 * the token's user across sites as the service process user, applies the active-site check and
	 * returns only the user plus site identifiers.
	 */
	public IAuthenticatedUser resolveApiToken(ApiTokenKey apiTokenKey, String scope) throws MissingDataException {

		// scope must not be blank
		if (scope == null || scope.length() == 0) {
			// A null or empty scope is a caller error, so it raises an unchecked runtime exception
			// instead of MissingDataException.
			throw new TableauRuntimeException("Invalid scope parameter",
					new ServerStatusInfo(new TableauErrorCode(-2086417662), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
		}
		ApiToken token = null;
		try {
			// Token-not-found and invalid-session failures are both folded into
			// MissingDataException with the original as cause, so callers handle a single failure
			// type.
			token = m_apiTokenService.getVerifiedApiToken(apiTokenKey, scope);
		} catch (ApiTokenNotFoundException | InvalidSessionException e) {
			throw new MissingDataException("",
					new ServerStatusInfo(new TableauErrorCode(-1538031498), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), e);
		}
		IUser user = null;
		final int userId = token.userId();
		// The token's user may belong to any site, so the lookup runs as a cross-site query rather
		// than in the current site scope.
		user = m_crossSiteQueryHandler.makeCrossSiteQuery(
			"Trying to get user from API token, during IAuthenticatedUser creation",
			() -> {
				return CheckedExceptionHandler.wrapUserVisibilityException(() -> {
					return m_userService.getUserForId(m_authorizationService.getAuthenticatedServiceProcessUser(), userId);
				});
			});

		ISite site = m_siteService.getSite(user);
		// Unlike the session path, the user returned by the check replaces the loaded one before
		// it is wrapped.
		user = AuthenticationChecks.requireSystemAdminOrActiveSite(user, site);

		// Carries the same three site values (LUID, name, URL namespace) that
		// makeAuthenticatedUser takes for session-based users.
		return SessionlessUser.create(user, site.getLuid(), site.getName(), site.getUrlNamespace());
	}

	/**
	 * Read-only transaction with noRollbackFor, so a missing session only throws and does not mark
	 * the transaction for rollback; the stored user is returned without the guest, license or site
	 * checks of the resolve methods.
	 */
	@Transactional(readOnly = true, noRollbackFor = {Exception.class})
	@NotSiteIsolated
	public IUser whoami(String sessionToken) throws MissingDataException {
		ISession session = m_sessionService.findBySessionToken(sessionToken);
		if (session == null)
			throw new MissingDataException(String.format("Failed to find the session {%s}, the session might have expired.", sessionToken),
					new ServerStatusInfo(new TableauErrorCode(-97218589), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));

		return session.getUser();
	}

	/**
	 * Wraps the authorization code request in an OpenIDCredential and runs the shared authenticate
	 * path; any scoped session attributes found there are dropped and only the system user is
	 * returned.
	 */
	@Override
	@Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
	public ISystemUser openIdConnectAuthenticate(String userAuthenticationCodeRequest) throws LoginFailedException, MissingDataException {
		Credential cred = new OpenIDCredential(userAuthenticationCodeRequest);
		ISystemUserWithAttributes sysUserWithAttrs = authenticate(cred);
		return sysUserWithAttrs.getSystemUser();
	}

	/**
	 * Pure delegation: state, hosted domain and login hint are passed unchanged to the helper that
	 * composes the redirect.
	 */
	@Override
	public String openIDConnectLoginInitialRequestHandler(String state, String hd, String loginHint) {
		return m_openIDConnectHelper.composeRedirectToIdentityProvider(state, hd, loginHint);
	}

	@Override
	public String initiateOAuthLogin(OAuthProvider authProvider, String redirectDestination, Map<String, String> extraRedirectUriParams) {
		String baseReturnUri = m_app.getString("gateway.external_url");
		baseReturnUri += MoreObjects.firstNonNull(redirectDestination, m_app.getString("vizportal.oauth_login.return_path"));

		m_app.getString("vizportal.oauth_login.authorization_scope");

		final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(baseReturnUri);

		builder.queryParam("authProvider", authProvider.toString());

		// Copy the extra parameters into a MultiValueMap
		MultiValueMap<String, String> extraParamsMultiMap = new LinkedMultiValueMap<String, String>();
		extraRedirectUriParams.forEach(extraParamsMultiMap::add);

		builder.queryParams(extraParamsMultiMap);

		throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Unsupported auth provider");

	}

	/**
	 * Unlike the other credential entry points this one has no transaction annotation of its own,
	 * and it returns the scoped session attributes along with the system user.
	 */
	@Override
	public ISystemUserWithAttributes oauthAuthenticate(String accessToken, OAuthProvider authProvider, Optional<Integer> optionalSiteId, Optional<String> jtiForAuthenticatedUser) throws LoginFailedException, MissingDataException {
		Credential cred = new OAuthCredential(accessToken, authProvider, optionalSiteId, jtiForAuthenticatedUser);
		return authenticate(cred);
	}

	/**
	 * Only a system admin may clear a stored OpenID subject; the helper reports how many system
	 * users changed, and a count of zero only logs that there was nothing to reset rather than
	 * failing.
	 */
	@Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
	public void resetOpenIdSub(IAuthenticatedUser actingUser, String targetUsername) {
		m_userActionPermissionHelper.verifyActorIsSystemAdmin(actingUser, "reset openid sub for user");
		final int modifiedSystemUserCount = m_openIDConnectHelper.clearUserSub(actingUser, targetUsername);
		if (modifiedSystemUserCount > 0) {
			s_logger.info(String.format("OpenId Sub reset for user=%s", targetUsername));
		} else {
			s_logger.info(String.format("No OpenId Sub to reset for user=%s", targetUsername));
		}
	}

	/**
	 * Admin-only bulk clear; unlike the single-user variant it reports no count.
	 */
	@Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
	public void resetAllOpenIdSubs(IAuthenticatedUser actingUser) {
		m_userActionPermissionHelper.verifyActorIsSystemAdmin(actingUser, "reset openid subs for all users");
		m_openIDConnectHelper.clearAllOpenIDConnectStoredUserSubs();
		s_logger.info("OpenId Subs reset for all users");
	}

	/**
	 * Builds an SSOCredential from domain, user name and external auth id; the security manager
	 * still validates it inside authenticate.
	 */
	@Override
	@Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
	public ISystemUser ssoAuthenticate(String domain, String user, String authUserId) throws LoginFailedException, MissingDataException {
		Credential cred = new SSOCredential(domain, user, authUserId);
		ISystemUserWithAttributes sysUserWithAttrs = authenticate(cred);
		return sysUserWithAttrs.getSystemUser();
	}

	/**
	 * Password login with default session parameters, so the admin IP check sees the default
	 * remote IP chain; delegates to the credential-based login below.
	 */
	@Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
	public IAuthenticatedUser login(String siteNamespace, String userName, String password, Set<SiteRole> blocklistedSiteRoles) throws MissingDataException {
		SessionParameters sessionParameters = SessionParameters.builder().build();
		Credential cred = createUserCredential(userName, password);
		IAuthenticatedUser authUser = login(siteNamespace, cred, sessionParameters, blocklistedSiteRoles);
		return authUser;
	}

	/**
	 * Same as above with caller-supplied session parameters, which carry the remote IP chain used
	 * by the system-admin allow-list check.
	 */
	@Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
	public IAuthenticatedUser login(String siteNamespace, String userName, String password, SessionParameters sessionParameters, Set<SiteRole> blocklistedSiteRoles) throws MissingDataException {
		Credential cred = createUserCredential(userName, password);
		IAuthenticatedUser authUser = login(siteNamespace, cred, sessionParameters, blocklistedSiteRoles);
		return authUser;
	}

	/**
	 * Validates the password to a system user first (failing with MissingDataException, not
	 * LoginFailedException) and then runs the shared impersonation flow with that user as
	 * impersonator.
	 */
	@Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
	public IAuthenticatedUser loginWithImpersonationOrAsSelf(String siteNamespace, String userName, String password, String impersonateUserLuid, SessionParameters sessionParameters, Set<SiteRole> blocklistedRoles) throws MissingDataException {
		Credential cred = createUserCredential(userName, password);
		ISystemUser sysUser = getSystemUserOrFail(cred);
		IAuthenticatedUser authUser = loginWithImpersonationOrAsSelf(siteNamespace, sysUser, impersonateUserLuid, sessionParameters, blocklistedRoles);
		return authUser;
	}

	/**
	 * Refresh-token variant: the token names the system user, so no password is checked, and a
	 * token whose system user no longer exists is rejected as an invalid refresh token.
	 */
	@Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
	public IAuthenticatedUser loginWithImpersonationOrAsSelf(String siteNamespace, String refreshTokenString, String impersonateUserLuid, SessionParameters sessionParameters, Set<SiteRole> blocklistedRoles) throws InvalidRefreshTokenException, MissingDataException {
		final IRefreshToken refreshToken = m_refreshTokenService.getRefreshToken(refreshTokenString);
		final SystemUserId systemUserId = refreshToken.getSystemUserId();
		final IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
		final ISystemUser sysUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
			return m_systemUserService.findSystemUserById(serviceProcessUser, systemUserId);
		});
		if (sysUser == null) {
			throw new InvalidRefreshTokenException("System user for which the token has been issued to does not exist");
		}
		final IAuthenticatedUser authUser = loginWithImpersonationOrAsSelf(siteNamespace, sysUser, impersonateUserLuid, sessionParameters, blocklistedRoles);
		s_logger.info(String.format("Server admin logged in as user %s with refresh token %s", authUser.getName(), refreshToken.getGuid()));
		// This runs after the session exists, because the new session id is bound to the refresh
		// token.
		m_refreshTokenService.setSessionId(systemUserId, refreshToken.getGuid(), authUser.getSessionId());
		return authUser;
	}

	/**
	 * loginWithImpersonationOrAsSelf
	 * Log in as a user on a specific site. Or, if an impersonatedUserLuid is provided, log in as that user. Will fail if impersonatedUserLuid is provided
	 * and the current user is not a system administrator. Requires that log in is allowed for the current user. Will return an authenticated user
	 * with a session.
	 */
	private IAuthenticatedUser loginWithImpersonationOrAsSelf(String siteNamespace, ISystemUser impersonator, String impersonateUserLuid, SessionParameters sessionParameters, Set<SiteRole> blocklistedRoles) throws MissingDataException {
		// The site is resolved first because impersonation needs its id and the site user lookup
		// needs its namespace.
		ISite site = m_siteService.getSiteByUrlNamespace(siteNamespace);
		// The IP allow-list check applies to the impersonator, not to the user being impersonated.
		verifySystemAdminAllowedToLogin(impersonator.getSystemUserId(), sessionParameters.getRemoteIPChain());
		IUser userToImpersonate = getUserToImpersonate(impersonator, impersonateUserLuid, site.getId());
		// Resolves the impersonator's own site user; passing userToImpersonate only changes which
		// id is recorded as the auditing actor for login time and any site role change.
		IUser user = getSiteUser(site.getUrlNamespace(), impersonator, userToImpersonate);
		// Blocklisting is checked against the impersonator's site role, not the target's.
		ensureBlocklistedUsersCannotLogin(blocklistedRoles, user);

		// With impersonation the session belongs to the target but records the initiator's id;
		// otherwise a plain session is created in the current transaction rather than inside a
		// single-site scope.
		if (userToImpersonate != null) {
			return createAuthenticatedUserWithImpersonation(userToImpersonate, sessionParameters, user);
		} else {
			s_logger.debug("Not impersonating another user, logging in as self");
			return createAuthenticatedUser(user, sessionParameters);
		}
	}

	/**
	 * Shared by both password overloads: validate the credentials, check the admin IP allow-list,
	 * map to a site user across sites, reject blocklisted roles and create the session in the
	 * user's own site scope.
	 */
	private IAuthenticatedUser login(String siteNamespace, Credential cred, SessionParameters sessionParameters, Set<SiteRole> blocklistedSiteRoles) throws MissingDataException {
		ISystemUser sysUser = getSystemUserOrFail(cred);
		ISite site = m_siteService.getSiteByUrlNamespace(siteNamespace);

		// Runs before the site user lookup, so an admin rejected by IP never has a hidden site
		// user created for it.
		verifySystemAdminAllowedToLogin(sysUser.getSystemUserId(), sessionParameters.getRemoteIPChain());
		IUser user = getSiteUserCrossSiteWrapper(site.getUrlNamespace(), sysUser);
		ensureBlocklistedUsersCannotLogin(blocklistedSiteRoles, user);
		return createAuthenticatedUserOutsideOfSite(user, sessionParameters);
	}

	/**
	 * Both failure cases raise MissingDataException, unlike authenticate, which raises
	 * LoginFailedException with auth-type-specific codes and also tries the retry with the name
	 * before '@'.
	 */
	private ISystemUser getSystemUserOrFail(Credential cred) throws MissingDataException {

		UserIdentity identity = m_secManager.getIdentity(cred);
		if (identity == null) {
			throw new MissingDataException("Failed to validate the user",
					new ServerStatusInfo(new TableauErrorCode(-620966871), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
		}

		IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
		// Uses getSystemUser, so external identities are matched by domain and name (or identity
		// record) instead of by auth user id as in authenticate.
		ISystemUser sysUser = getSystemUser(identity, serviceProcessUser);
		if (sysUser == null) {
			throw new MissingDataException(String.format("Failed to find the system user {%s}", identity.toString()),
					new ServerStatusInfo(new TableauErrorCode(472875169), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
		}
		return sysUser;
	}

	/**
	 * Will fail if an impersonatedUserLuid is provided and the current user is not a system administrator.
	 * Ensures that the impersonated user, if provided, belongs to the site being logged in as.
	 * @return user to impersonate. May be null if impersonation is not being used.
	 */
	private IUser getUserToImpersonate(ISystemUser sysUser, String userLuid, int siteId) {
		// The null check comes before the admin check, so a non-admin can still log in as itself.
		if (userLuid == null) {
			s_logger.debug("No User LUID given to impersonate");
			return null;
		}
		if (!sysUser.isSystemAdmin()) {
			throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "User '" + sysUser.getQualifiedName() + "' must be a System Admin to impersonate another user'");
		}

		IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
		// The LUID is looked up only within siteId, so a LUID from another site yields null and a
		// not-found error.
		IUser userToImpersonate = CheckedExceptionHandler.wrapUserVisibilityException(
				() -> {return m_userService.getUserForLuid(serviceProcessUser, userLuid, siteId);});
		if (userToImpersonate == null) {
			s_logger.debug("User with LUID '" + userLuid + "' does not exist on Site '" + siteId + "'");
			throw new UserNotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND);
		}
		// The target's license must be checked here because getSiteUser only sees and
		// license-checks the impersonator.
		if (isUnlicensedUser(userToImpersonate)) {
			s_logger.debug("User with LUID '" + userLuid + "' is not licensed on Site '" + siteId + "'");
			throw new LoginFailedException(UserErrorCode.USER_LOGIN_FAILED_UNLICENSED_ON_SITE, "User with LUID '" + userLuid + "' is not licensed on Site '" + siteId + "'");
		}
		return userToImpersonate;
	}

	@Override
	@Transactional(rollbackFor = {Exception.class},propagation = Propagation.REQUIRED)
	public ISystemUser authenticate(String userName, String password) throws LoginFailedException {
		s_logger.debug("Attempting to authenticate username " + userName + " using password.");
		Credential cred = createUserCredential(userName, password);
		ISystemUserWithAttributes sysUserWithAttrs = authenticate(cred);
		return sysUserWithAttrs.getSystemUser();
	}

	/**
	 * Returns the raw identity from the security manager without matching it to a system user; in
	 * any mode other than the one isActiveDirectoryAuth reports, the call counts as an internal
	 * server error.
	 */
	public UserIdentity getUserIdentityFromActiveDirectory(String userName, String password) throws LoginFailedException {
		if (!m_authenticationConfigService.isActiveDirectoryAuth()) {
			throw new InternalServerErrorException("This method should only be called when using AD auth.");
		}
		final Credential cred = createUserCredential(userName, password);
		final UserIdentity userIdentity = m_secManager.getIdentity(cred);
		if (userIdentity == null) {
			throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Invalid username or password.");
		}

		return userIdentity;
	}

	/**
	 * Core credential check: the security manager yields an identity, which is matched to a system
	 * user by identity record, auth user id or domain and name; on a match the system user is
	 * returned with the identity's scoped session attributes, otherwise the error depends on the
	 * configured auth type.
	 */
	private ISystemUserWithAttributes authenticate(Credential cred) throws LoginFailedException {

		UserIdentity identity = m_secManager.getIdentity(cred);
		if (identity == null) {
			throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Invalid username or password.");
		}
		ISystemUser sysUser = null;

		IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();

		if (identity instanceof ExternalUserIdentity) {
			// External identities carry an auth user id, which legacy mode uses as the match key.
			final String authUserId = ((ExternalUserIdentity) identity).getAuthUserId();

			if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
				//match external user on user identity instead of authuserid
				s_logger.debug("New Identity Mode enabled on server");
				sysUser = getSystemUserFromIdentity(identity, serviceProcessUser);
			} else {
				sysUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
					return m_systemUserService.findSystemUserByAuthUserId(serviceProcessUser, authUserId);
				});
			}

			if (sysUser == null) {
				// Only an unmatched external identity reaches the pod check, which receives the
				// auth user id and runs before the name fallback below.
				m_podAwarenessService.validateOnCorrectPod(authUserId);
			}
		} else {
			// 'internalIdentity' case
			sysUser = getSystemUser(identity, serviceProcessUser);
		}

		if (sysUser == null && !m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
			// retry with the part of the user name before '@' when its suffix differs from the domain
			int index = identity.getUserName().lastIndexOf('@');
			// lastIndexOf takes the last '@': for user name x@y@z in domain D the suffix z
			// differs, so the retry searches domain D for x@y; for name u@d in domain D the suffix
			// equals the domain ignoring case, so no retry happens and the lookup fails.
			if (index != -1 && !identity.getUserName().substring(index + 1).equalsIgnoreCase(identity.getDomain())) {
				String domain = identity.getDomain();
				String name = identity.getUserName().substring(0, index);
				sysUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
					return m_systemUserService.findSystemUserByDomainAndName(serviceProcessUser,
							domain, name);
				});
			}
		}


		if (sysUser != null) {
			// Scoped session attributes exist only on this return path; callers that unwrap to
			// getSystemUser drop them.
			ISystemUserWithAttributes systemUserWithAttributes = SystemUserWithAttributesImpl.getISystemUserWithAttributes(sysUser, identity.getScopedSessionAttributes());
			return systemUserWithAttributes;
		}

		// system user is null, throw an exception and explain the situation
		String errorMessage = String.format("Failed to find the system user {%s}", identity.toString());
		// The error tells the caller which mechanism failed: SSPI and Kerberos get their own SSO
		// codes, either client certificate mode gets a dedicated exception type, and every other
		// mode reports a missing system user.
		IAuthenticationType authType = m_authenticationConfigService.getAuthType();
		if (authType == AuthenticationType.SSPIAuthenticationType) {
			throw new LoginFailedException(CommonErrorCode.SSPI_SSO_FAILURE, errorMessage);
		} else if (authType == AuthenticationType.KerberosAuthenticationType) {
			throw new LoginFailedException(CommonErrorCode.KERBEROS_SSO_FAILURE, errorMessage);
		} else if (authType == AuthenticationType.ClientCertificateAuthenticationType ||
				authType == AuthenticationType.ClientCertificateWithFallbackAuthenticationType) {
			throw new CertificateUserNotFoundLoginFailedException(errorMessage);
		} else {
			throw new LoginFailedException(CommonErrorCode.SYSTEM_USER_NOT_FOUND,
					String.format("Failed to find the system user {%s}", identity.toString()));
		}
	}

	private Credential createUserCredential(String userName, String password) {
		// Every password path in this class builds its credential through this method.
		Credential cred = new UserCredential(userName, password);
		return cred;
	}

	@Override
	@Transactional(rollbackFor = {Exception.class},propagation = Propagation.REQUIRED)
	public IAuthenticatedUser loginAsGuest(String siteNamespace, SessionParameters sessionParameters) throws MissingDataException {
		ISite site = m_siteService.getSiteByUrlNamespace(siteNamespace);
		if (!m_siteSettingsService.isGuestEnabledOnSite(site.getId())) {
			throw new IllegalArgumentException("Guest is not enabled on this server.");
		}
		IUser guestUser = m_userService.getGuestUser(siteNamespace);
		if (guestUser == null) {
			throw new LoginFailedException(UserErrorCode.USER_GUEST_LOGIN_FAILED, "Guest is not enabled for the site {" + siteNamespace + "}");
		}
		AuthenticationChecks.requireSystemAdminOrActiveSite(guestUser, site);


		// Only session creation runs in the site's single-site scope; MissingDataException passes
		// through, and any other exception, including one from makeAuthenticatedUser, is wrapped
		// in RuntimeException.
		try {
			ISession guestSession = m_singleSiteQueryHandler.makeSingleSiteQueryThrowsException(
				site.getId(),
				() -> {return m_sessionService.createSession(guestUser.getId(), sessionParameters);});
			return makeAuthenticatedUser(guestSession, site);
		} catch (MissingDataException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	@Transactional(rollbackFor = {Exception.class},propagation = Propagation.REQUIRED)
	public void logout(IAuthenticatedUser loggedonUser) {
		m_sessionService.deleteSession(loggedonUser.getSessionId());
		m_userAuditingService.auditLogout(loggedonUser.getUserId());
	}

	@Transactional(rollbackFor = {Exception.class},propagation = Propagation.REQUIRED)
	public void logoutAll(IAuthenticatedUser authorizedUser, int loggedOnUserId) {
		IUser loggedOnUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {return m_userService.getUserForId(authorizedUser, loggedOnUserId);});
		if (loggedOnUser == null) {
			throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND);
		}

		m_sessionService.deleteAllSessionsForUser(authorizedUser, loggedOnUserId);
		m_userAuditingService.auditLogout(loggedOnUserId);
	}

	/**
	 * Logout is allowed whenever SAML is off server-wide; with SAML on, single logout must be
	 * enabled in configuration and then available for this particular user.
	 */
	public boolean isLogoutEnabled(IAuthenticatedUser user) {
        boolean logoutEnabled;
        if (!m_samlConfiguration.isServerWideSAMLEnabled()) {
            s_logger.debug("SAML is not enabled. Enabling Logout...");
            logoutEnabled = true;
        } else if (!m_samlConfiguration.isSingleLogoutEnabled()) {
            s_logger.debug("wgserver.saml.logout.enabled is not set. Logout will be disabled.");
            logoutEnabled = false;
        } else {
        	logoutEnabled = m_samlSingleLogoutAvailabilityService.isSingleLogoutEnabled(user);
        }
        return logoutEnabled;
    }

	/**
	 * Site-id login for an already identified system user: the site user lookup and session
	 * creation both run inside one single-site scope. Domain and missing-data errors pass through
	 * and anything else becomes an internal runtime error.
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
	public IAuthenticatedUser login(int siteId, SystemUserId systemUserId, SessionParameters sessionParameters, Set<SiteRole> blocklistedSiteRoles)
			throws MissingDataException {
		try {
			return m_singleSiteQueryHandler.makeSingleSiteQueryThrowsException(
					siteId,
					() -> {
						return loginSiteScoped(siteId, systemUserId, sessionParameters, blocklistedSiteRoles);
					});
		} catch (DomainException | MissingDataException ex) {
		    throw ex;
		} catch (Exception ex) {
			throw new TableauRuntimeException(
					new ServerStatusInfo(new TableauErrorCode(-660583482),
					TableauErrorSource.System,
					TableauStatusCode.INTERNAL),
					ex);
		}
	}

	/**
	 * Unlike the password paths, this skips verifySystemAdminAllowedToLogin; it only maps the
	 * system user to a site user, checks blocklisted roles and creates the session.
	 */
	private IAuthenticatedUser loginSiteScoped(int siteId, SystemUserId systemUserId, SessionParameters sessionParameters, Set<SiteRole> blocklistedSiteRoles)
			throws MissingDataException {

		IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
		final ISystemUser sysUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
			return m_systemUserService.findSystemUserById(serviceProcessUser, systemUserId);
		});
		// The int overload of getSiteUser opens a cross-site query of its own, nested inside the
		// single-site scope set up by the caller.
		final IUser siteUser = getSiteUser(siteId, sysUser);
		ensureBlocklistedUsersCannotLogin(blocklistedSiteRoles, siteUser);
		IAuthenticatedUser authUser = createAuthenticatedUser(siteUser, sessionParameters);
		return authUser;
	}

	/**
	 * Namespace variant of the above: the site user is found in a cross-site query and only
	 * session creation runs in the user's single-site scope; the admin IP check is not applied
	 * here either.
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
	public IAuthenticatedUser login(String siteUrlNamespace, SystemUserId systemUserId, SessionParameters sessionParameters, Set<SiteRole> blocklistedSiteRoles)
			throws MissingDataException {
		IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
		final ISystemUser sysUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
			return m_systemUserService.findSystemUserById(serviceProcessUser, systemUserId);
		});
		final IUser siteUser = getSiteUserCrossSiteWrapper(siteUrlNamespace, sysUser);
		ensureBlocklistedUsersCannotLogin(blocklistedSiteRoles, siteUser);
		IAuthenticatedUser authUser = createAuthenticatedUserOutsideOfSite(siteUser, sessionParameters);
		return authUser;
	}

	private IAuthenticatedUser getAuthenticatedServiceProcessUser() {
		return m_authorizationService.getAuthenticatedServiceProcessUser();
	}

	/**
	 * The lookup may create a hidden site user for a system admin as well as read site membership,
	 * and it runs as a cross-site query so it does not depend on the caller's current site scope.
	 */
	private IUser getSiteUserCrossSiteWrapper(String siteUrlNamespace, ISystemUser systemUser) {
		return m_crossSiteQueryHandler.makeCrossSiteQuery(
				"Getting site users during login to create IAuthenticatedUser",
				() -> {return getSiteUser(siteUrlNamespace, systemUser);});
	}

	/**
	 * The site comes from the initiating user, whom getSiteUser already placed on the target site,
	 * and the active-site check is applied to the target. Two audit entries are written, the
	 * impersonation and a login for the target, before the target's session is created with the
	 * initiator's id attached.
	 */
	private IAuthenticatedUser createAuthenticatedUserWithImpersonation(IUser userToImpersonate, SessionParameters sessionParameters, IUser initiatingUser) throws MissingDataException {
		ISite site = m_siteService.getSite(initiatingUser);
		AuthenticationChecks.requireSystemAdminOrActiveSite(userToImpersonate, site);

		int impersonatedUserId = userToImpersonate.getId();
		int initiatingUserId = initiatingUser.getId();
		s_logger.debug("Impersonating as user: '" + userToImpersonate.getId() + "'");
		s_logger.info("User {} logged in as {} through impersonation",
				initiatingUser.getSystemUser().getName(),
				userToImpersonate.getSystemUser().getName());

		m_userAuditingService.auditImpersonateUser(initiatingUser.getId(), userToImpersonate.getId(), "REST API Signin Impersonation");
		m_userAuditingService.auditLogin(impersonatedUserId);
		ISession session = m_sessionService.createSession(impersonatedUserId, sessionParameters, initiatingUserId);
		return makeAuthenticatedUser(session, site);
	}
	/**
	 * Callers reach this from cross-site context, so session creation is rerun in the site user's
	 * own single-site scope; error handling mirrors login(int, ...) but with its own error code.
	 */
	private IAuthenticatedUser createAuthenticatedUserOutsideOfSite(IUser siteUser, SessionParameters sessionParameters)
			throws MissingDataException {
		try {
			return m_singleSiteQueryHandler.makeSingleSiteQueryThrowsException(
					siteUser.getSiteId(), () -> {return createAuthenticatedUser(siteUser, sessionParameters);});
		} catch (DomainException | MissingDataException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new TableauRuntimeException(
					new ServerStatusInfo(new TableauErrorCode(-660583483),
					TableauErrorSource.System,
					TableauStatusCode.INTERNAL),
					ex);
		}
	}

	/**
	 * Common session factory: it checks the site, audits the login, creates the session and wraps
	 * it with site details.
	 */
	private IAuthenticatedUser createAuthenticatedUser(IUser siteUser, SessionParameters sessionParameters) throws MissingDataException {

		ISite site = m_siteService.getSite(siteUser);
		AuthenticationChecks.requireSystemAdminOrActiveSite(siteUser, site);

		int userId = siteUser.getId();

		m_userAuditingService.auditLogin(userId);
		ISession session = m_sessionService.createSession(userId, sessionParameters);
		IAuthenticatedUser authenticatedUser = makeAuthenticatedUser(session, site);

		// The sign-in event is sent only after the session exists, and any failure is logged and
		// swallowed, so the event can never block or roll back a login.
		if (FeatureFlags.isFeatureFlagSet(m_app, "EndeavourJava")) {
			try {
				String siteRole = m_authorizationService.getSiteRoleForLogging(authenticatedUser);
				String userName = siteUser.getSystemUser().getName();
				int domainId = siteUser.getSystemUser().getDomain().getId();
				int siteRoleId = getUserSiteRole(siteUser).getId();
				int systemUserId = siteUser.getSystemUser().getSystemUserId().getSearchId();
				EndeavourAuthEventUtils.sendSignInEvent(
					userName,
					siteUser.getEmail(),
					siteUser.getLuid(),
					site.getLuid(),
					siteRole,
					siteRoleId,
					domainId,
					systemUserId
				);
			} catch (Exception err) {
				s_logger.warn("[endeavour-edpa-007] Error emitting signin event", err);
			}
		}

		return authenticatedUser;
	}

	@VisibleForTesting
	void updateLoginTime(int siteId, int auditingUserId) {
		// add the userId as the auditing actor in the call chain
		m_userService.updateLoginTimeForUserIdAsync(m_authorizationService.getAuthenticatedServiceProcessUser(siteId), auditingUserId);
	}

	/**
	 * Site-restricted sessions are refused first; the rest needs access to more than one site, so
	 * it runs as a cross-site query. Domain and missing-data errors pass through and anything else
	 * is wrapped as an internal runtime error.
	 */
	@Override
	public IAuthenticatedUser switchSite(final IAuthenticatedUser user, final int siteId, final SessionParameters sessionParameters)
			throws MissingDataException, PermissionDeniedException {
		m_userActionPermissionHelper.verifySessionIsNotSiteRestricted(user, "switch site");
		try {
			return m_crossSiteQueryHandler.makeCrossSiteQueryThrowsException(
				"Switching site requires access to multiple sites",
				() -> {return switchSiteRequiresCrossSiteWrapper(user, siteId, sessionParameters);});
		} catch (DomainException | MissingDataException ex) {
		    throw ex;
		} catch (Exception ex) {
			throw new TableauRuntimeException(
					new ServerStatusInfo(new TableauErrorCode(602341796),
					TableauErrorSource.System,
					TableauStatusCode.INTERNAL),
					ex);
		}
	}

	@Transactional(rollbackFor = { Exception.class },propagation = Propagation.REQUIRED)
	IAuthenticatedUser switchSiteRequiresCrossSiteWrapper(final IAuthenticatedUser user, final int siteId, final SessionParameters sessionParameters)
			throws MissingDataException {
		// Returning the same user when the site already matches avoids a needless logout and new
		// session.
		if (siteId == user.getSiteId()) {
			return user; // nothing to do
		}

		IUser siteUser = null;
		// A user absent from the target site surfaces from getSiteUser as SiteNotFoundException
		// and becomes user-not-found; a LoginFailedException keeps its code and message but is
		// rethrown as NotFoundException.
		try {
			siteUser = getSiteUser(siteId, user.getUser().getSystemUser());
		} catch (final SiteNotFoundException ex) {
			// the user is not registered on the target site
			throw new UserNotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND, "Must reauthenticate as a different user to use target site");
		} catch (LoginFailedException ex) {
			throw new NotFoundException(ex.getErrorCode(), ex.getMessage());
		}
		// The old session is captured before logout deletes it, because its SAML logout data must
		// be copied onto the new session afterwards.
		ISession oldSession = user.getSession();
		logout(user);
		// The new session is created in the current cross-site context, not in a single-site
		// scope, and it counts as a fresh login for auditing.
		IAuthenticatedUser authUser = createAuthenticatedUser(siteUser, sessionParameters);

		migrateSessionState(oldSession, authUser.getSession());

		return authUser;
	}

	/**
	 * Only the SAML logout data is carried over; nothing else from the old session reaches the new
	 * one here.
	 */
	private void migrateSessionState(final ISession oldSession, final ISession newSession) {
		m_sessionService.setSAMLLogoutData(
			newSession.getSessionId(),
			oldSession.getSAMLLogoutData()
		);
	}

	/**
	 * Verify that a systemUser who has system-admin role coming from allowed ip addresses.
	 * @param systemUserId The user id of the login user.
	 * @param ipChain The IP addresses of the client
	 */
	@Override
	public void verifySystemAdminAllowedToLogin(SystemUserId systemUserId, RemoteIPChain ipChain) throws LoginFailedException {

		IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
		final ISystemUser systemUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
			return m_systemUserService.findSystemUserById(serviceProcessUser, systemUserId);
		});
		// An unknown system user also fails, and both cases share the generic invalid-credentials
		// message, so callers see the same error for a blocked admin IP as for a bad login.
		if (systemUser == null
				|| (systemUser.isSystemAdmin()
					&& !m_remoteIPWhiteListChecker.matchesToWhiteList(ipChain) )
			) {
			throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Invalid username or password.");
		}
	}

	/**
	 * Converts the site id to its namespace and reuses the cross-site namespace lookup.
	 */
	private IUser getSiteUser(int siteId, ISystemUser sysUser) throws LoginFailedException {
		ISite site = m_siteService.getSite(siteId);
		return getSiteUserCrossSiteWrapper(site.getUrlNamespace(), sysUser);
	}

	private IUser getSiteUser(String siteUrlNamespace, ISystemUser sysUser) throws LoginFailedException {
		return getSiteUser(siteUrlNamespace, sysUser, null);
	}

	/**
	 * Finds the system user's membership on the site: a non-admin with none gets
	 * SiteNotFoundException, while a system admin gets a hidden site user created instead.
	 * Existing members may have their site role raised and their login time recorded, and are then
	 * rejected if still unlicensed.
	 */
	private IUser getSiteUser(String siteUrlNamespace, ISystemUser sysUser, IUser impersonatedUser) throws LoginFailedException {

		IAuthenticatedUser authUser = m_authorizationService.getAuthenticatedServiceProcessUser();
		SystemUserId sysUserId = sysUser.getSystemUserId();

		IUser user = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
			return m_userService.getSiteUser(authUser, siteUrlNamespace, sysUserId);
		});

		if (user == null) {
			if (sysUser.isSystemAdmin()) {
				// The hidden user skips the role upgrade, the login-time update and the license
				// check of the branch below.
				user = getSystemAdminSiteUser(siteUrlNamespace, sysUser, authUser);
			} else {
				s_logger.info("User {" + sysUser.getQualifiedName() + "} is not registered on the site {" + siteUrlNamespace + "}");
				throw new SiteNotFoundException("Site with namespace " + siteUrlNamespace + " could not be found.");
			}
		} else {
			// when impersonation is used the acting user is the impersonated user
			int userId = user.getId();
			int auditingUserId = impersonatedUser == null ? userId : impersonatedUser.getId();
			user = getSiteUserAndUpdateSiteRole(siteUrlNamespace, sysUserId, user, userId, auditingUserId);

			// The check follows the possible role upgrade, so an unlicensed user raised to a
			// licensed role by License Upon Login groups can still log in.
			if (isUnlicensedUser(user)) {
				throw new UnlicensedUserLoginFailedException(UserErrorCode.USER_LOGIN_FAILED_UNLICENSED_ON_SITE,
						"User {" + sysUser.getQualifiedName() + "} has no license on the site {" + siteUrlNamespace + "}");
			}
		}
		return user;
	}

	/**
	 * Created as the service process user; a permission or not-found error here means the site or
	 * user disappeared during login, so it becomes an internal runtime error.
	 */
	private IUser getSystemAdminSiteUser(String siteUrlNamespace, ISystemUser sysUser, IAuthenticatedUser authUser) {
		try {
			return m_userMgmtService.createHiddenSiteUserForSystemAdmin(getAuthenticatedServiceProcessUser(), siteUrlNamespace,
					sysUser.getSystemUserId());
		} catch (PermissionDeniedException | NotFoundException ex) {
			throw new TableauRuntimeException("Internal error: site or user was deleted during login.",
					new ServerStatusInfo(new TableauErrorCode(-660583484), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), ex);
		}
	}

	/**
	 * Applies License Upon Login: when the feature is active and the user is not a system admin,
	 * the highest minimum role from the user's groups replaces a weaker current role; failures are
	 * logged and login goes on with the old role. Login time is then recorded for any licensed
	 * result.
	 */
	private IUser getSiteUserAndUpdateSiteRole(String siteUrlNamespace, SystemUserId sysUserId, IUser user, int userId,
			int auditingUserId) {
		if (!m_featureActivationService.isFeatureActive("LicenseUponLogin") || user.getSystemUser().isSystemAdmin()) {
			// skip work to update siteRole if Feature License Upon Login is not enabled or user is admin
		} else {

			final int siteId = user.getSiteId();
			final IAuthenticatedUser serviceProcUser = m_authorizationService.getAuthenticatedServiceProcessUser(siteId);
			final SiteRole highestGroupMinimumSiteRole = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
				return m_groupService.getUserSiteRoleFromLicenseUponLoginGroups(serviceProcUser, userId);
			});
			// A null role means no qualifying group; a positive comparison means the group role is
			// stronger, so only then is the user upgraded, while an equal or weaker group role
			// leaves the user unchanged.
			if (highestGroupMinimumSiteRole != null && highestGroupMinimumSiteRole.comparePowerLevel(user.getSiteRole()) > 0) {
				try {
					// The returned user replaces the local one, so the license check and
					// login-time update that follow see the upgraded role.
					user = m_userMgmtService.updateUserSiteRoleWithNewTransaction(serviceProcUser, userId,
							siteUrlNamespace, sysUserId,
							highestGroupMinimumSiteRole, auditingUserId);
					s_logger.info("User '{}', id '{}' with site role {} is member of License Upon Login group(s) and was granted a minimum requiring site role '{}'",
							user.getSystemUser().getFriendlyName(), userId,
							getUserSiteRole(user).getStrIdentifier(),
							highestGroupMinimumSiteRole.getStrIdentifier());
				} catch (InsufficientLicenseException ex) {
					// ignore insufficient site license and log, login can continue
					s_logger.info("There were insufficient licenses to upgrade user. Continuing login flow without upgrading", ex);
				} catch (Exception ex) {
					// ignore but log unexpected issue with site role change, login can continue
					s_logger.warn("Was unable to change site role during login due to an error", ex);
				}
			}
		}

		// update time for all license types except unlicensed
		if (!isUnlicensedUser(user)) {
			updateLoginTime(user.getSiteId(), auditingUserId);
		}
		return user;
	}

	private SiteRole getUserSiteRole(IUser user) {
		return user.getSiteRole();
	}

	/**
	 * Every license check in this class goes through this one predicate on the user's site role.
	 */
	private boolean isUnlicensedUser(IUser user) {
		return user.getSiteRole().isUnlicensed();
	}

	private void ensureBlocklistedUsersCannotLogin(Set<SiteRole> blocklistedRoles, IUser user) {
		// The blocklist is supplied per call, so an empty set lets every role through; the error
		// message carries the user id, while the role goes only to the log.
		if (blocklistedRoles.contains(user.getSiteRole())) {
			s_logger.error("Cannot login as user with blocklisted role " + user.getSiteRole());
			throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "User " + user.getId() + " cannot login or impersonate with blocklisted role");
		}
	}

	/**
	 * Stores the site's LUID, name and namespace with the session; getAuthenticatedUserNoCache
	 * rebuilds the same shape from values the caller already holds.
	 */
	private IAuthenticatedUser makeAuthenticatedUser(ISession session, ISite site) {
		return new AuthenticatedUser(session, site.getLuid(), site.getName(), site.getUrlNamespace());
	}

	private ISystemUser getSystemUser(UserIdentity identity, IAuthenticatedUser serviceProcessUser) {
		ISystemUser sysUser = null;
		// Chooses the match strategy: identity records when legacy matching is disabled, otherwise
		// the identity's domain and user name exactly as given.
		if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
			sysUser = getSystemUserFromIdentity(identity, serviceProcessUser);
		} else {
			sysUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
				return m_systemUserService.findSystemUserByDomainAndName(serviceProcessUser, identity.getDomain(), identity.getUserName());
			});
		}
		return sysUser;
	}

	private ISystemUser getSystemUserFromIdentity(UserIdentity identity, IAuthenticatedUser serviceProcessUser) {
		// Two-step lookup: the identity store name plus credential identifier type and value give
		// an identity UUID, which then gives its system user; no UUID means no match and null is
		// returned.
		final UUID identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(serviceProcessUser,
				identity.getIdentityStoreName(), identity.getCredentialIdentifierType(),
				identity.getCredentialIdentifierValue());

		if (identityUuid != null) {
			return CheckedExceptionHandler.wrapUserVisibilityException(() -> {
				return m_systemUserIdentityService.findSystemUserFromIdentity(identityUuid);
			});
		} else {
			s_logger.debug(String.format("No user identity found for user %s", serviceProcessUser.getName()));
			return null;
		}
	}

	public IAuthenticatedUser getAuthenticatedUserNoCache(IAuthenticatedUser user) {
		final String sessionId = user.getSessionId();
		// The cached session is evicted and reloaded by id so that changes made elsewhere are
		// seen; site details are reused from the passed user, and no guest, license or site checks
		// are applied.
		m_sessionService.clearSessionCacheBySessionId(sessionId);
        return new AuthenticatedUser(m_sessionService.findBySessionId(sessionId), user.getSiteLuid(), user.getSiteName(), user.getSiteUrlNamespace());
    }
}
