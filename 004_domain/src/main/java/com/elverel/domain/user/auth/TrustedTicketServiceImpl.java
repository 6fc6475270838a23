/*
 * Issues and redeems single-use trusted tickets, which let a user get a session later by
 * presenting only the ticket. Tickets are created three ways: from a username and password, from
 * an already authenticated user and session, or for a named user when the request comes from a
 * configured trusted host. Each way ends in retryCreate, which stores a random ticket through the
 * DAO and returns it, or returns "-1" on any refusal or failure. Redemption in authenticate finds
 * the ticket, either by GUID plus salted hash or by its plain value, may check the client IP,
 * test-logs the user in, then deletes the ticket. The configuration fields are set once in
 * postInjectionInitialization and then read by both creation and redemption.
 */
package com.elverel.domain.user.auth;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.elverel.auth.Hashes;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.UnlicensedUserLoginFailedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.auth.dao.ITrustedTicketDao;
import com.elverel.domain.user.auth.entity.TrustedTicket;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.exceptions.TicketNotFoundException;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.utils.net.IpAddressUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.persistence.PersistenceException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TrustedTicketServiceImpl implements ITrustedTicketService
{
  /**
   * Builds the debug text of the trusted host list and drops any null entries.
   */
  private static final Joiner COMMA_JOINER = Joiner.on(",").skipNulls();

  /**
   * Ticket lifetime passed to the DAO on each creation; at initialization the configured timeout
   * replaces it without any range check.
   */
  private Integer m_timeoutInSeconds = 180;
  private Logger m_logger = LoggerFactory.getLogger(TrustedTicketServiceImpl.class);

  @Autowired
  IUserService m_userService;

  @Autowired
  ISiteSettingsService m_siteSettingsService;

  @Autowired
  IAuthorizationService m_authorizationService;

  /**
   * Injected through the constructor as a lazy proxy, so the real authentication service is
   * resolved on first use in loginTrustedUser rather than at construction.
   */
  final IAuthenticationService m_authenticationService;

  @Autowired
  ITrustedTicketDao m_trustedTicketDao;

  @Autowired
  private IAppConfig m_app;

  /**
   * Number of creation attempts in retryCreate; it stays 10 unless configuration supplies a value
   * of at least 1.
   */
  private int m_tryCount = 10;
  /**
   * When true, trustedClientIp requires a client IP, and redemption may compare the stored IP with
   * the request header IP.
   */
  private boolean m_strictIp = false;

  @Autowired
  IEncryptionService m_encryptionService;
  
  @Autowired
  ISingleSiteQueryHandler m_singleSiteQueryHandler;

  /**
   * Length in characters of long tickets; only configured values from 9 to 255 replace the default
   * of 24.
   */
  private int m_tokenLength = 24;
  /**
   * Selects 9-digit numeric tickets on the plain-value path, and also forces hashed tokens off.
   */
  private boolean m_useLegacyToken = false;
  /**
   * When true, every created ticket is stored as a GUID plus a salted hash, and redemption refuses
   * any value that is not in serialized GUID form.
   */
  private boolean m_useHashedTokens = false;

  /**
   * Comma-joined form of m_trustedHosts, built once for debug logging; it is empty when no host is
   * configured.
   */
  private String m_trustedHostsString;
  /**
   * Addresses allowed to request tickets through trustedClientIp, filled once at initialization.
   */
  private Set<InetAddress> m_trustedHosts = new HashSet<>();

  @Autowired
  public TrustedTicketServiceImpl(@Lazy final IAuthenticationService authenticationService)
  {
    this.m_authenticationService = authenticationService;
  }

  /**
   * Runs once after injection and before any ticket call. An out-of-range try count or token
   * length keeps the field default, but the timeout and the flags are taken exactly as configured.
   */
  @PostConstruct
  protected void postInjectionInitialization()
  {
    m_trustedHosts.addAll(IpAddressUtils.stringToInetAddressList(m_app.getString("wgserver.trusted_hosts")));

    m_trustedHostsString = m_trustedHosts.isEmpty() ? "" : COMMA_JOINER.join(m_trustedHosts);

    final int tryCount = m_app.getInt("vizqlserver.trustedticket.try_count");
    if (tryCount >= 1)
    {
      m_tryCount = tryCount;
    }

    final int minTokenLength = 9;
    final int maxTokenLength = 255;
    final int tokenLength = m_app.getInt("vizqlserver.trustedticket.token_length");
    if (tokenLength >= minTokenLength && tokenLength <= maxTokenLength)
    {
      m_tokenLength = tokenLength;
    }
    else
    {
      m_logger.warn("vizqlserver.trustedticket.token_length set to " + tokenLength + " which is outside its allowed range of [" + minTokenLength + ", " + maxTokenLength + "]."
          + "  Using default value of " + m_tokenLength);
    }

    m_useLegacyToken = m_app.getBool("vizqlserver.trustedticket.use_deprecated_9digit_token");
    // Hashed tickets are the default unless the deprecated v2 ticket flag is set.
    m_useHashedTokens = !m_app.getBool("vizqlserver.trustedticket.use_deprecated_v2_tickets");

    // Legacy numeric tokens take precedence over hashing: with use_deprecated_9digit_token true,
    // m_useHashedTokens ends up false whatever the v2 flag says.
    m_useHashedTokens = (!m_useLegacyToken && m_useHashedTokens);

    m_timeoutInSeconds = m_app.getInt("vizqlserver.trustedticket.timeout_in_seconds");

    m_strictIp = m_app.getBool("wgserver.extended_trusted_ip_checking");
  }

  /**
   * Creates a ticket for a user whose name and password validate on the given site. The ticket has
   * an empty client IP and no originating session, and a failed validation gives a null user,
   * which retryCreate turns into "-1".
   */
  public String trustedUserAndPass(int siteId, final String username, final String password)
  {
    if (m_logger.isDebugEnabled())
    {
      m_logger.debug("Attempting new ticket creation using username: " + username);
    }
    
    IUser u = m_singleSiteQueryHandler.makeSingleSiteQuery(siteId, () -> m_userService.validateUser(siteId, username, password));
    if(m_logger.isDebugEnabled())
    {
      if(u != null)
      {
        m_logger.debug(username + " has been validated while trying to create a trusted ticket.");
      }
      else
      {
        m_logger.debug(username + " cannot be validated while trying to create a trusted ticket.");
      }
    }
    
    return retryCreate(u);
  }

  /**
   * Creates a ticket on behalf of an existing session. Null arguments fail with
   * NullPointerException from Preconditions, and an unlicensed user gets "-1" before anything is
   * stored.
   */
  public String trustedUser(final IAuthenticatedUser authUser, final ISession originatingSession)
  {
    Preconditions.checkNotNull(authUser, "null user");
    Preconditions.checkNotNull(originatingSession, "null session");

    if(!hasValidLicensingRoleOrCanLicenseUponLogin(authUser, authUser.getUser()))
    {
      return "-1";
    }
    
    // Passing the session forces the hashed GUID path in createTrustedTicket and records the
    // session id, so redeeming the ticket later gives a full session; retryCreate refuses if this
    // session is itself trusted.
    return retryCreate(authUser.getUser(),"", originatingSession);
  }

  /**
   * Creates a ticket for a named user when the caller's address is a trusted host; each refusal is
   * logged and returned as "-1".
   */
  public String trustedClientIp(final TrustedClientIpParams params, int siteId)
  {
    if (m_logger.isDebugEnabled())
    {
      m_logger.debug("Attempting standard ticket creation using the following paramters: "
          + " username: " + params.username
          + " ,requestor IP: " + params.remoteIp
          + " ,client IP: " + params.clientIp
          + " ,client IP matching flag: " + m_strictIp);
    }

    if (!isValidRequestHost(params.remoteIp))
    {
      m_logger.error(String.format("Invalid request host: %s.", params.remoteIp));
      return "-1";
    }

    // Checks run in the order host, username, client IP, user lookup, licensing, so a request from
    // an untrusted host is refused before its parameters are examined.
    if (params.username.isEmpty())
    {
      m_logger.error("Missing username and/or client_ip");
      return "-1";
    }

    // An empty client IP is refused only when strict IP checking is on; otherwise it is accepted
    // and stored as given.
    if (m_strictIp && (!m_strictIp || params.clientIp.isEmpty()))
    {
      m_logger.error("Missing username and/or client_ip");
      return "-1";
    }

    // The user lookup runs as the site's service process user, with visibility exceptions wrapped
    // by CheckedExceptionHandler; a null result means no such user.
    final IAuthenticatedUser processUser = m_authorizationService.getAuthenticatedServiceProcessUser(siteId);
    final IUser user = CheckedExceptionHandler.wrapUserVisibilityException(() -> m_singleSiteQueryHandler.makeSingleSiteQueryThrowsException(siteId,
        () -> m_userService.getUserByName(processUser, params.username, siteId, false)));

    if (user == null)
    {
      m_logger.error(String.format("Invalid user: %s", params.username));
      return "-1";
    }

    if (!hasValidLicensingRoleOrCanLicenseUponLogin(processUser, user))
    {
      m_logger.error(String.format("Unlicensed user is not allowed: %s",params.username ));
      return "-1";
    }

    // No session is passed, so the ticket is hashed only if m_useHashedTokens is set, and
    // redeeming it gives a trusted session.
    return retryCreate(user, params.clientIp, null);
  }

  /**
   * Returns true only when the string parses or resolves to an address equal to one in
   * m_trustedHosts; an UnknownHostException is logged and gives false.
   */
  private boolean isValidRequestHost(String requestHostString)
  {
    if (m_logger.isDebugEnabled())
    {
      m_logger.debug("Trusted host list: " + m_trustedHostsString);
      if (!Strings.isNullOrEmpty(requestHostString))
      {
        m_logger.debug("The requestor IP: " + requestHostString);
      }
    }

    InetAddress requestHost = null;
    try
    {
      // InetAddress.getByName parses a literal IP directly but resolves a host name through DNS,
      // so a host name is compared by the address it resolves to.
      requestHost = InetAddress.getByName(requestHostString);
    }
    catch (UnknownHostException e)
    {
      m_logger.warn("A request for a trusted ticket seems to be coming from this invalid IP Address: " + requestHostString);
    }
    if (requestHost == null)
    {
      return false;
    }

    if (m_trustedHosts.contains(requestHost))
    {
      return true;
    }

    m_logger.debug("Request Host" + requestHost + "is not in the trusted hosts " + m_trustedHosts);
    return false;
  }
  
  /**
   * Returns true if the user belongs to a license-upon-login group. Any exception, including a
   * visibility denial, is logged and gives false, so an error never counts as eligibility.
   */
  private boolean canUserGetLicenseUponLogin(final IAuthenticatedUser authUser, final IUser user)
  {
    boolean canGetLicense = false;
    try
    {
      // True if the user belongs to one of the grant license on login groups.
      canGetLicense = m_singleSiteQueryHandler.makeSingleSiteQueryThrowsException(authUser.getSiteId(),
                                     () -> m_userService.doesUserBelongToLicenseUponLoginGroups(authUser, user.getId()));
    }
    catch (QueryUserDeniedBecauseOfLimitedUserVisibilityException ex)
    {
      m_logger.warn("Unable to determine whether user can get licensed upon login", ex);
    }
    catch(Exception e)
    {
      m_logger.error("Internal server error", e);
    }
    return canGetLicense;
  }
  
  /**
   * Passes when guest access is on for the user's site, or the user holds a licensed site role, or
   * the user can be licensed upon login. Because && short-circuits, the group query runs only when
   * the role check fails; for example, a user with no licensed role on a site without guest access
   * passes only through canUserGetLicenseUponLogin.
   */
  private boolean hasValidLicensingRoleOrCanLicenseUponLogin(final IAuthenticatedUser authUser, final IUser user) 
  {
    if(m_siteSettingsService.isGuestEnabledOnSite(user.getSiteId()))
    {
      return true;
    }
    if(!m_singleSiteQueryHandler.makeSingleSiteQuery(authUser.getSiteId(), 
        () -> m_authorizationService.userHasLicensedSiteRole(authUser, user.getId()))
        && !canUserGetLicenseUponLogin(authUser, user))
    {
      m_logger.info("process_known_user:  invalid licensing role (nil or unlicensed)");
      return false;
    }
    return true;
  }

  /**
   * Overload for credential-based creation, with an empty client IP and no originating session.
   */
  private String retryCreate(IUser u)
  {
    return retryCreate(u,"", null);
  }

  /**
   * Only when debug logging is on, it re-reads the stored ticket by GUID or by plain value and
   * logs what the DAO saved, including creation and expiry times.
   */
  private void doTicketCreationLogging(boolean useGuid, String identifier, Integer siteId)
  {
    if (m_logger.isDebugEnabled())
    {
      TrustedTicket ticketObject = null;
      if (useGuid)
      {
        ticketObject = m_trustedTicketDao.findTicketByGuid(identifier, siteId);
      }
      else
      {
        ticketObject = m_trustedTicketDao.findTicketByValue(identifier, siteId);
      }
      StringBuilder sb = new StringBuilder();
      sb.append("Ticket was created with the following parameters: ");
      // The plain ticket value is a live credential and is not logged.
      if (useGuid)
      {
        sb.append("ticket salt: " + ticketObject.getSalt());
        sb.append("ticket hash: " + ticketObject.getHashedTicket());
        sb.append("ticket guid: " + ticketObject.getGuid());
      }
      sb.append(", user ID: " + ticketObject.getUserId());
      sb.append(", username: " + ticketObject.getUsername());
      sb.append(", created at: " + ticketObject.getCreatedAt());
      sb.append(", expires at: " + ticketObject.getExpiresAt());
      sb.append(", client IP: " + ticketObject.getClientIp());
      sb.append(", site ID: " + ticketObject.getSiteId());
      sb.append(", originating session ID: " + ticketObject.getOriginatingSessionId());
      m_logger.debug(sb.toString());
    }
  }

  /**
   * Chooses the storage form. The hashed path is used when hashed tokens are enabled or a session
   * id is given; otherwise the plain path stores a long or a 9-digit ticket.
   */
  @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
  private String createTrustedTicket(IUser user, String clientIP, String originatingSessionId) throws NoSuchAlgorithmException
  {
    final String returnValue;
    if (m_useHashedTokens || originatingSessionId != null)
    {
      // This path always uses a long ticket. m_useLegacyToken can still be set here, because a
      // session id alone is enough to reach this branch.
      final String ticket = generateTicket(true);
      final UUID guid = java.util.UUID.randomUUID();
      final String salt = m_encryptionService.generateSalt();
      // Only the salt and the salted hash are stored; the plain secret leaves this method only
      // inside the serialized return value.
      final String hash = Hashes.generateFastSaltedHash(ticket, salt);
      final TrustedTicketSerializer serializer = new TrustedTicketSerializer(guid, ticket);
      m_trustedTicketDao.createTrustedTicketWithGuid(
          user.getId(),
          user.getSystemUser().getName(),
          serializer.getGuidString(),
          salt,
          hash,
          clientIP,
          user.getSiteId(),
          m_timeoutInSeconds,
          originatingSessionId);
      doTicketCreationLogging(true, serializer.getGuidString(), user.getSiteId());
      // The returned string is the serializer's combined form of GUID and secret, which
      // tryFindUnexpiredTicket parses back with the same class.
      returnValue = serializer.toString();
    }
    else
    {
      // The plain path stores the ticket value itself, so redemption finds the ticket by exact
      // value.
      String ticket = generateTicket(!m_useLegacyToken);
      m_trustedTicketDao.createTrustedTicketWithTicketValue(
          user.getId(),
          user.getSystemUser().getName(),
          ticket,
          clientIP,
          user.getSiteId(),
          m_timeoutInSeconds,
          originatingSessionId
      );
      doTicketCreationLogging(false, ticket, user.getSiteId());
      returnValue = ticket;
    }

    return returnValue;
  }

  /**
   * Returns "-1" without touching the database for a null user or a trusted originating session,
   * so a trusted session cannot mint new tickets. Otherwise it tries up to m_tryCount times, and
   * each call to createTrustedTicket draws a fresh ticket, GUID and salt; with the default of 10,
   * ten PersistenceExceptions in a row give "-1".
   */
  private String retryCreate(IUser user, String clientIP, ISession originatingSession)
  {
    if(user == null)
    {
      return "-1";
    }
    if (originatingSession != null && originatingSession.isTrustedSession())
    {
      m_logger.warn("Attempting to create an authenticated ticket from a trusted session");
      return "-1";
    }
    for (int i = 1; i <= m_tryCount; i++)
    {
      try
      {
        String originatingSessionId = (originatingSession != null) ? originatingSession.getSessionId() : null;
        return createTrustedTicket(user, clientIP, originatingSessionId);
      }
      catch (PersistenceException e)
      {
        m_logger.error("Error creating TrustedTicket", e);
        if (i == m_tryCount)
        {
          m_logger.error(String.format("Error creating TrustedTicket, tried %d times.", m_tryCount));
        }
      }
      catch (NoSuchAlgorithmException e)
      {
        // A missing algorithm is logged and the loop moves on to the next attempt, just as after a
        // persistence error.
        m_logger.error("no such algorithm found creating trusted ticket", e);
      }
    }

    // Reached only when every attempt has failed.
    return "-1";
  }

  /**
   * true selects the configurable-length Base64 ticket, false the 9-digit numeric one.
   */
  private String generateTicket(boolean longTicket) throws NoSuchAlgorithmException
  {
    if (longTicket)
    {
      return generateLongTicket();
    }
    else
    {
      return generateLegacyTicket();
    }
  }

  /**
   * This method generates tickets up to a maximum length of 255 characters.
   *
   * The default length of 24 characters still gives 2^144 range of possible tickets.
   *
   * @return The generated ticket.
   */
  private String generateLongTicket() throws NoSuchAlgorithmException
  {
    SecureRandom random = new SecureRandom();

    // S = 4(n/3) in base 64
    int randomBytesNeeded = ((m_tokenLength * 3) + 3) / 4;
    byte[] randomBytes = new byte[randomBytesNeeded];
    random.nextBytes(randomBytes);
    // Enough bytes are drawn to cover m_tokenLength Base64 characters, then the unpadded URL-safe
    // text is cut to that length. For 24: (72+3)/4 = 18 bytes, which encode to exactly 24
    // characters. For 25: 78/4 = 19 bytes, giving 26 characters cut to 25. For 255: 192 bytes,
    // giving 256 characters cut to 255.
    String ticketString = Base64.encodeBase64URLSafeString(randomBytes).substring(0, m_tokenLength);

    return ticketString;
  }

  private String generateLegacyTicket() throws NoSuchAlgorithmException
  {
    SecureRandom random = new SecureRandom();

    Integer randomInteger = new Integer(random.nextInt(1000000000)); // upper bound is excluded; cannot be 1000000000
    // Zero-padding keeps the length at nine digits, so 42 becomes "000000042".
    return String.format("%09d", randomInteger); // 9 digit
  }

  /**
   * IP matching applies only when strict checking is on, a client IP is stored, a request IP is
   * present and there is no originating session, so tickets created from a session are never
   * IP-checked.
   */
  private boolean shouldValidateClientIp(final TrustedTicket trusted, String requestHeaderIP)
  {
    if (m_strictIp && trusted.getClientIp() != null && requestHeaderIP != null && trusted.getOriginatingSessionId() == null)
    {
      return true;
    }
    return false;
  }

  /**
   * Decides the ticket form by trying to parse the value as a serialized GUID ticket. A parsed
   * value is found by GUID and accepted only if its secret matches the stored salted hash. An
   * unparsable value is looked up as a plain ticket, unless hashed tokens are on, in which case it
   * is refused at once. Every miss throws TicketNotFoundException.
   */
  private TrustedTicket tryFindUnexpiredTicket(final String clientAuthenticationValue, final int siteId) throws TicketNotFoundException
  {
    TrustedTicket returnTicket = null;
    TrustedTicketSerializer nullIfSerializationFailed = null;
    boolean guidFormatted;

    try
    {
       nullIfSerializationFailed = new TrustedTicketSerializer(clientAuthenticationValue);
       guidFormatted = true;
    }
    catch (IllegalArgumentException e)
    {
      if (m_useHashedTokens)
      {
        m_logger.error("an attempt was made to redeem a ticket with the wrong format for this server");
        throw new TicketNotFoundException("Could not locate unexpired trusted ticket");
      }
      else
      {
        // fall back to the plain ticket value format
        guidFormatted = false;
      }
    }

    if (nullIfSerializationFailed != null)
    {
      TrustedTicket ticket = m_trustedTicketDao.findTicketByGuid(nullIfSerializationFailed.getGuidString(), siteId);
      if (ticket != null)
      {
        // A wrong secret under a valid GUID counts as a miss and ends in the same not-found
        // exception as an unknown GUID.
        boolean hashCorrect = Hashes.isValidFastSaltedHash(nullIfSerializationFailed.getUnhashedSecret(), ticket.getHashedTicket(), ticket.getSalt());
        if (hashCorrect)
        {
          returnTicket = ticket;
        }
        else
        {
          m_logger.error("An attempt was made to redeem a trusted ticket with an invalid hash");
          returnTicket = null;
        }
      }
    }
    else
    {
      returnTicket = m_trustedTicketDao.findTicketByValue(clientAuthenticationValue, siteId);
    }

    if (null == returnTicket)
    {
      String errorMessageBase = "Could not locate unexpired trusted ticket";
      String errorMessageForLog = errorMessageBase;
      String errorMessageForException = errorMessageBase;
      // For a GUID-form ticket the GUID goes into both the log and the exception message; for a
      // plain ticket the value appears only in the log.
      if (guidFormatted)
      {
        String errorId = nullIfSerializationFailed.getGuidString();
        errorMessageForLog = errorMessageBase + " " + errorId;
        errorMessageForException = errorMessageForLog;
      }
      else
      {
        errorMessageForLog = errorMessageBase + " " + clientAuthenticationValue;
      }

      m_logger.error(errorMessageForLog);
      throw new TicketNotFoundException(errorMessageForException);
    }

    return returnTicket;
  }

  /**
   * Redeems a ticket once: it finds and verifies the ticket, checks the client IP when required,
   * loads the user as the service process user, tests that the user can log in, then deletes the
   * ticket and reports whether the new session is trusted. TicketNotFoundException passes through
   * unchanged, and any other failure becomes an internal TableauRuntimeException.
   */
  @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
  public ITrustedTicketService.TicketAuthenticationResult authenticate(final String clientAuthenticationValue, final String requestHeaderIP, final int siteId)
      throws TicketNotFoundException
  {
    final TrustedTicket ticket = tryFindUnexpiredTicket(clientAuthenticationValue, siteId);

    //if client IP is stored, compare  it with the request IP
    if (shouldValidateClientIp(ticket, requestHeaderIP))
    {
      // The comparison ignores case, so address texts that differ only in letter case still match.
      if (!ticket.getClientIp().equalsIgnoreCase(requestHeaderIP))
      {
        String errorMessage = String.format("Ticket client IP: %s, does not match with requester IP: %s",
            ticket.getClientIp(), requestHeaderIP);
        m_logger.error(errorMessage);
        throw new TicketNotFoundException(errorMessage);
      }
    }

    IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser(siteId);

    try
    {
      return m_singleSiteQueryHandler.makeSingleSiteQueryThrowsException(siteId, () -> 
      {        
        // if the trusted ticket was issued on behalf of a full session, the new session will also be a full session
        final boolean isTrustedSession = (ticket.getOriginatingSessionId() == null);
  
        final IUser trustedUser =
            CheckedExceptionHandler.wrapUserVisibilityException(() -> m_userService.getUserForId(serviceProcessUser, ticket.getUserId()));
  
        // A failed login with guest access off throws here, before the delete, so the ticket is
        // not removed; with guest access on, the failure is only logged and the ticket is still
        // deleted.
        loginTrustedUserWithGuestFallback(siteId, trustedUser);//This method runs outside the current transaction
  
        // Deleting the ticket after a successful login check makes it single-use.
        m_trustedTicketDao.deleteById(ticket.getId());
        m_logger.info(String.format("Trusted ticket for user '%s' redeemed. Session type: %s",
            trustedUser.getSystemUser().getQualifiedName(), isTrustedSession ? "trusted" : "full"));
  
        return new ITrustedTicketService.TicketAuthenticationResult(trustedUser, isTrustedSession);
      }); 
    }
    catch (TicketNotFoundException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      //This should never happen, but if it does then throw an internal error server error
      throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(1234544079), 
                                                             TableauErrorSource.System,
                                                             TableauStatusCode.INTERNAL));
    }
  }

  /**
   * Runs loginTrustedUser() with the current transaction suspended.
   */
  @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.NOT_SUPPORTED, noRollbackFor = {UnlicensedUserLoginFailedException.class})
  private void loginTrustedUserWithGuestFallback(final int siteId, final IUser trustedUser) throws TicketNotFoundException
  {
    // Guest access is read before the login attempt, and the catch below takes any exception type,
    // not only login failures; the original exception is kept as the cause or logged with the
    // warning.
    boolean isGuestAccessEnabledForSite = m_siteSettingsService.isGuestEnabledOnSite(siteId);

    // Attempt to login as the user
    try
    {
      loginTrustedUser(trustedUser);
    }
    catch (Exception e)
    {
      // If the login fails and guestAccess is disabled, throw a TicketNotFoundException.
      if (!isGuestAccessEnabledForSite)
      {
        String errorMessage = String.format("Unable to login as user: %s", trustedUser.getSystemUser().getName());
        m_logger.error(errorMessage);
        throw new TicketNotFoundException(errorMessage, e);
      }

      // If the login fails but guestAccess is enabled, continue as a guest.
      String errorMessage = String.format("Unable to login as user: %s. Logging in as Guest instead.", trustedUser.getSystemUser().getName());
      m_logger.warn(errorMessage, e);
    }
  }

  /**
   * Proves the user can log in by opening a session with default parameters and an empty set, then
   * logging it out in finally. A login exception propagates to the caller, while a logout failure
   * is only logged, so it never replaces the login result.
   */
  private void loginTrustedUser(IUser trustedUser) throws Exception
  {
    IAuthenticatedUser trustedAuthenticatedUser = null;
    try
    {
      SessionParameters sessionParameters = SessionParameters.builder().build();
      trustedAuthenticatedUser = m_authenticationService.login(trustedUser.getSiteId(), trustedUser.getSystemUser().getSystemUserId(), sessionParameters, Collections.emptySet());
    }
    finally
    {
      if (trustedAuthenticatedUser != null)
      {
        try
        {
          m_authenticationService.logout(trustedAuthenticatedUser);
        }
        catch (Exception ex)
        {
          m_logger.warn("Error when attempting to logout trusted user", ex);
        }
      }
    }
  }

  /**
   * The DAO decides which tickets count as expired; the count it returns is logged.
   */
  @Override
  @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
  public void deleteExpiredTickets()
  {
    int count = m_trustedTicketDao.deleteExpiredTickets();
    m_logger.info("Deleted " + count + " expired trusted tickets");
  }

  /**
   * The administrator check comes first, so a non-admin caller gets PermissionDeniedException and
   * no ticket is deleted; userId is passed to the DAO as given.
   */
  @Override
  @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
  public void deleteTicketsByUser(IAuthenticatedUser user, Integer userId)
  {
    if (!user.isSystemAdmin())
    {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Only a system administrator can delete trusted tickets");
    }

    m_trustedTicketDao.deleteByUser(userId);
  }
}
