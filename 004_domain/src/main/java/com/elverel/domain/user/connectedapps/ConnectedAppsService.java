/*
 * Manages connected apps for the caller's site: listing, reading, creating, updating and deleting
 * app records through the DAO, and creating, reading and deleting up to two secrets per app. Every
 * public operation except getEffectiveDomainSafelist first runs validateAdminPermission; that
 * method reaches the same check through getConnectedApp. Lookups are always scoped to the caller's
 * site id plus the app's client id UUID. Secret values are held by the credentials service under
 * TARGET_CLASS, while the app entity keeps only their ids and creation times in two slots. Create,
 * update and delete operations report an event to the telemetry reporter after the data change.
 */
package com.elverel.domain.user.connectedapps;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.credentials.CredentialTarget;
import com.elverel.domain.credentials.ICredentialTarget;
import com.elverel.domain.credentials.ICredentialsService;
import com.elverel.domain.credentials.ISecret;
import com.elverel.domain.credentials.ISecrets;
import com.elverel.domain.credentials.Secrets;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.connectedapps.entity.ConnectedAppsEntity;
import com.elverel.domain.user.connectedapps.exceptions.ConnectedAppNotFoundException;
import com.elverel.domain.user.connectedapps.exceptions.ConnectedAppSecretNotFoundException;
import com.elverel.domain.user.connectedapps.exceptions.InvalidDomainSafelistException;
import com.elverel.domain.user.connectedapps.exceptions.SecretLimitExceededException;
import com.elverel.domain.user.connectedapps.util.ConnectedAppsTelemetryReporter;

import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConnectedAppsService implements IConnectedAppsService {


  /**
   * Key under which the app's client id is stored in each secret's credential map built by
   * generateSecrets.
   */
  private static final String CLIENT_ID = "client_id";
  /**
   * Key of the generated key value in the credential map; getSecretByClientIdAndSecretId and
   * createSecret read the value back under this same key.
   */
  private static final String SECRET_VALUE = "SECRET_VALUE";
  /**
   * Target class passed to the credentials service when a secret is created, read or deleted, so
   * all three calls address the same class of credential.
   */
  private static final String TARGET_CLASS = "connected_application";
  private IAppConfig m_appConfig;
  private IConnectedAppsDao m_connectedAppsDao;
  private ICredentialsService m_credentialsService;
  private final ConnectedAppsTelemetryReporter m_telemetryReporter;


  @Autowired
  public ConnectedAppsService(IAppConfig appConfig, IConnectedAppsDao connectedAppsDao,
      ICredentialsService credentialsService) {
    this.m_appConfig = appConfig;
    this.m_connectedAppsDao = connectedAppsDao;
    this.m_credentialsService = credentialsService;
    // The reporter is built here from the same config rather than injected, so it shares the
    // service's configuration.
    this.m_telemetryReporter = new ConnectedAppsTelemetryReporter(appConfig);
  }

  @Override
  public List<IConnectedApp> getConnectedAppsBySite(IAuthenticatedUser authUser) {
    // The permission check runs before any data access, so an unauthorised caller never reaches
    // the DAO.
    validateAdminPermission(authUser);
    int siteId = authUser.getSiteId();
    List<ConnectedAppsEntity> entityList = m_connectedAppsDao.findConnectedAppsBySiteId(siteId);

    List<IConnectedApp> connectedAppsList =
        entityList.stream().map(ConnectedApp::new).collect(Collectors.toList());

    return connectedAppsList;
  }

  @Override
  public IConnectedApp getConnectedApp(IAuthenticatedUser authUser, String clientId)
      throws ConnectedAppNotFoundException {
    validateAdminPermission(authUser);

    ConnectedAppsEntity entity =
        m_connectedAppsDao.findConnectedAppByClientId(authUser.getSiteId(), UUID.fromString(clientId));
    if (entity == null) {
      throw new ConnectedAppNotFoundException(CommonErrorCode.CONNECTED_APP_NOT_FOUND,
          "Failed to get Connected App");
    }
    return new ConnectedApp(entity);
  }

  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  @Override
  public IConnectedApp createConnectedApp(IAuthenticatedUser authUser, String name,
      String projectLuid, Boolean isEnabled, Boolean unrestrictedEmbedding,
      String domainSafelist) {

    validateAdminPermission(authUser);

    // Validation runs before the client id is generated and before anything is persisted, so a
    // rejected safelist leaves no partial record.
    validateDomainSafelist(domainSafelist);

    UUID clientId = UUID.randomUUID();

    // A null or empty project LUID means the app has no project; any other value must parse as a
    // UUID.
    UUID projectLuidUUID = StringUtils.isEmpty(projectLuid) ? null : UUID.fromString(projectLuid);

    // A null flag becomes false, so a create request that omits isEnabled or unrestrictedEmbedding
    // stores both as false.
    Boolean isEnabledFlag = BooleanUtils.isTrue(isEnabled);
    Boolean unrestrictedEmbeddingFlag = BooleanUtils.isTrue(unrestrictedEmbedding);
    // A blank or whitespace-only safelist is stored as null; getEffectiveDomainSafelist later
    // treats that as the default 'self'.
    String domainSafelistString = StringUtils.trimToNull(domainSafelist);


    ConnectedAppsEntity entity =
        new ConnectedAppsEntity(name, clientId, authUser.getSiteId(), projectLuidUUID,
            isEnabledFlag.booleanValue(), unrestrictedEmbeddingFlag.booleanValue(), domainSafelistString);

    m_connectedAppsDao.persist(entity);

    // Report about the event
    m_telemetryReporter.reportManageConnectedAppEvent(
        "create",
        authUser.getSiteLuid(),
        clientId.toString(),
        Optional.ofNullable(entity.getProjectId()).map(UUID::toString),
        Optional.ofNullable(entity.getEnabled()),
        Optional.ofNullable(entity.getUnrestrictedEmbedding()),
        Optional.ofNullable(entity.getDomainSafelist()));

    return new ConnectedApp(entity);
  }

  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  @Override
  public IConnectedApp updateConnectedApp(IAuthenticatedUser authUser, String clientId,
      String name, String projectLuid, Boolean isEnabled, Boolean unrestrictedEmbedding,
      String domainSafelist) throws ConnectedAppNotFoundException {
    validateAdminPermission(authUser);

    validateDomainSafelist(domainSafelist);

    ConnectedAppsEntity entity =
        m_connectedAppsDao.findConnectedAppByClientId(authUser.getSiteId(), UUID.fromString(clientId));
    if (entity == null) {
      throw new ConnectedAppNotFoundException(CommonErrorCode.CONNECTED_APP_NOT_FOUND,
          "Failed to get Connected App");
    }

    // Only fields that are set (non-null) are updated

    if (name != null) {
      entity.setName(name);
    }
    if (projectLuid != null) {
      // An empty string clears the project, while null (checked above) keeps it, so callers can
      // tell "remove" apart from "don't touch".
      UUID projectLuidUUID = StringUtils.isEmpty(projectLuid) ? null : UUID.fromString(projectLuid);
      entity.setProjectId(projectLuidUUID);
    }
    if (isEnabled != null) {
      entity.setEnabled(isEnabled);
    }
    if (unrestrictedEmbedding != null) {
      entity.setUnrestrictedEmbedding(unrestrictedEmbedding);
    }
    if (domainSafelist != null) {
      // A whitespace-only safelist clears the stored value to null, as in create.
      entity.setDomainSafelist(StringUtils.trimToNull(domainSafelist));
    }
    // The report carries the entity's merged state after the updates, not just the fields that
    // were sent.
    m_telemetryReporter.reportManageConnectedAppEvent(
        "update",
        authUser.getSiteLuid(),
        clientId,
        Optional.ofNullable(entity.getProjectId()).map(UUID::toString),
        Optional.ofNullable(entity.getEnabled()),
        Optional.ofNullable(entity.getUnrestrictedEmbedding()),
        Optional.ofNullable(entity.getDomainSafelist()));

    return new ConnectedApp(entity);
  }

  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  @Override
  public void deleteConnectedApp(IAuthenticatedUser authUser, String clientId)
      throws ConnectedAppNotFoundException {
    validateAdminPermission(authUser);
    ConnectedAppsEntity entity =
        m_connectedAppsDao.findConnectedAppByClientId(authUser.getSiteId(), UUID.fromString(clientId));

    if (entity == null) {
      throw new ConnectedAppNotFoundException(CommonErrorCode.CONNECTED_APP_NOT_FOUND,
          "Failed to get Connected App");
    }

    // Each secret is removed through deleteConnectedAppSecret, which re-fetches the entity, clears
    // the matching slot and deletes the stored credential, before the app row itself is removed.
    if (entity.getSecret1Id() != null) {
      String secret1Id = entity.getSecret1Id().toString();

      deleteConnectedAppSecret(authUser, clientId, secret1Id);

    }
    if (entity.getSecret2Id() != null) {
      String secret2Id = entity.getSecret2Id().toString();
      deleteConnectedAppSecret(authUser, clientId, secret2Id);
    }

    // Secrets are now deleted, finally delete the Connected App entry.
    m_connectedAppsDao.deletedByClientId(authUser.getSiteId(), UUID.fromString(clientId));

    // Report about the event
    m_telemetryReporter.reportManageConnectedAppEvent(
        "delete",
        authUser.getSiteLuid(),
        clientId,
        Optional.ofNullable(entity.getProjectId()).map(UUID::toString),
        Optional.ofNullable(entity.getEnabled()),
        Optional.ofNullable(entity.getUnrestrictedEmbedding()),
        Optional.ofNullable(entity.getDomainSafelist()));
  }



  @Override
  public IConnectedAppSecret getSecretByClientIdAndSecretId(IAuthenticatedUser authUser,
      String clientId, String secretId) throws ConnectedAppNotFoundException, ConnectedAppSecretNotFoundException {
    validateAdminPermission(authUser);
    // Confirms that the secret id belongs to this app on this site before the credential is read,
    // so a secret id from another app fails with a not-found error.
    IConnectedAppSecret secret = findSecretWithValidation(authUser, clientId, secretId);
    ISecrets secretMap =
        m_credentialsService.getSecrets(authUser, secretId, TARGET_CLASS);

    // The credential map is expected to hold the generated key under SECRET_VALUE; a credential
    // without that entry is reported as a missing secret.
    ISecret secretValue = secretMap.get(SECRET_VALUE);
    if (secretValue == null) {
      throw new ConnectedAppSecretNotFoundException(CommonErrorCode.CONNECTED_APP_SECRET_NOT_FOUND,
          "No secrect found in Connected App");
    }

    return new ConnectedAppSecret(secret.getId(), secret.getCreatedAt(), secretValue.getString());
  }

  /**
   * Returns the embedding origins to allow for an app: null means no restriction, "'self'" is the
   * fallback for a blank safelist or an unknown app. Permission and malformed-UUID exceptions from
   * getConnectedApp are not caught and reach the caller.
   */
  public String getEffectiveDomainSafelist(IAuthenticatedUser authUser, String clientId) {
    try {
      IConnectedApp connectedApp = this.getConnectedApp(authUser, clientId);
      if (connectedApp.getUnrestrictedEmbedding()) {
        // If unrestricted embedding is true, bypass domain validation.
        return null;
      }

      // Return the domain safelist if it exists, otherwise return the default 'self'.
      String safelist = connectedApp.getDomainSafelist();
      return StringUtils.isBlank(safelist) ? "'self'" : safelist;
    } catch (ConnectedAppNotFoundException ex) {
      // If the connected app is not found, restrict embedding to 'self' by default.
      return "'self'";
    }
  }

  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  public IConnectedAppSecret createSecret(IAuthenticatedUser authUser, String clientId)
      throws SecretLimitExceededException, NoSuchAlgorithmException, ConnectedAppNotFoundException {

    validateAdminPermission(authUser);

    ConnectedAppsEntity entity =
        m_connectedAppsDao.findConnectedAppByClientId(authUser.getSiteId(), UUID.fromString(clientId));
    if (entity == null) {
      throw new ConnectedAppNotFoundException(CommonErrorCode.CONNECTED_APP_NOT_FOUND,
          "Failed to get Connected App");
    }

    // The secret count comes from the ConnectedApp built from the entity's two secret slots.
    ConnectedApp connectedApp = new ConnectedApp(entity);

    List<IConnectedAppSecret> appSecrets = connectedApp.getSecrets();
    // With zero or one secret a new one is allowed; with two, for example after two createSecret
    // calls and no deletes, the request is rejected before any key is generated.
    if (appSecrets.size() >= 2) {
      throw new SecretLimitExceededException(CommonErrorCode.CONNECTED_APP_SECRET_LIMIT_EXCEEDED,
          "Connected application can have at most two secrets configured.");
    }

    Map<String, String> innerKeychain = null;

    try {
      innerKeychain = generateSecrets(clientId);
    } catch (NoSuchAlgorithmException e) {
      throw e;
    }

    // The credential is addressed by the app's client id and TARGET_CLASS; the returned id becomes
    // the secret id stored on the entity.
    ICredentialTarget target = new CredentialTarget.CredentialTargetBuilder().setTargetEndpoint(clientId)
        .setTargetClass(TARGET_CLASS).setTargetAuth("auth-oauth").build();
    String secretId =
        this.m_credentialsService.createCredential(authUser, target, Secrets.of(innerKeychain));


    // Fills the first empty slot; for example, if secret 1 was deleted while secret 2 remains, the
    // new secret goes into slot 1.
    if (entity.getSecret1Id() == null) {
      entity.setSecret1Id(UUID.fromString(secretId));
      entity.setSecret1CreatedAt(new Timestamp(System.currentTimeMillis()));
    } else if (entity.getSecret2Id() == null) {
      entity.setSecret2Id(UUID.fromString(secretId));
      entity.setSecret2CreatedAt(new Timestamp(System.currentTimeMillis()));
    }

    // Report about the event
    m_telemetryReporter.reportManageConnectedAppSecretEvent(
        "create",
        authUser.getSiteLuid(),
        clientId,
        secretId);

    // The returned object carries the raw key value, taken from the map built by generateSecrets.
    // The getter at 227 reads it back later from the credentials service.
    return new ConnectedAppSecret(secretId, new Timestamp(System.currentTimeMillis()),
        innerKeychain.get(SECRET_VALUE));
  }

  /**
   * Builds the two-entry credential map: the client id and a fresh random key. A 256-bit
   * HmacSHA256 key is 32 bytes, which Base64 encodes to a 44-character string.
   */
  private static Map<String, String> generateSecrets(String clientId)
      throws NoSuchAlgorithmException {
    Map<String, String> innerKeychain = new HashMap<String, String>();

    KeyGenerator keyGenerator = KeyGenerator.getInstance("HmacSHA256");

    keyGenerator.init(256);

    SecretKey secretKey = keyGenerator.generateKey();

    String stringKey = Base64.getEncoder().encodeToString(secretKey.getEncoded());

    innerKeychain.put(CLIENT_ID, clientId);
    innerKeychain.put(SECRET_VALUE, stringKey);
    return innerKeychain;
  }

  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  @Override
  public void deleteConnectedAppSecret(IAuthenticatedUser authUser, String clientId, String secretId)
      throws ConnectedAppNotFoundException {
    validateAdminPermission(authUser);

    ConnectedAppsEntity entity =
        m_connectedAppsDao.findConnectedAppByClientId(authUser.getSiteId(), UUID.fromString(clientId));
    if (entity == null) {
      throw new ConnectedAppNotFoundException(CommonErrorCode.CONNECTED_APP_NOT_FOUND,
          "Failed to get Connected App");
    }
    // Compares the UUID's string form with the given id, so the match is on the exact textual form
    // of the id; an id matching neither slot raises ConnectedAppSecretNotFoundException before any
    // DAO delete or credential removal.
    if (entity.getSecret1Id() != null && entity.getSecret1Id().toString().equals(secretId)) {
      m_connectedAppsDao.deleteSecret1(authUser.getSiteId(), UUID.fromString(clientId),
          UUID.fromString(secretId));
    } else if (entity.getSecret2Id() != null && entity.getSecret2Id().toString().equals(secretId)) {
      m_connectedAppsDao.deleteSecret2(authUser.getSiteId(), UUID.fromString(clientId),
          UUID.fromString(secretId));
    } else {
      throw new ConnectedAppSecretNotFoundException(CommonErrorCode.CONNECTED_APP_SECRET_NOT_FOUND,
          "No secrect found in Connected App");
    }

    // The credential is removed only after the entity slot was cleared by the DAO, so both happen
    // in the same transaction and roll back together on failure.
    this.m_credentialsService.deleteCredential(authUser, secretId, TARGET_CLASS);

    // Report the deletion
    m_telemetryReporter.reportManageConnectedAppSecretEvent(
        "delete",
        authUser.getSiteLuid(),
        clientId,
        secretId);
  }

  /**
   * Resolves a secret's metadata by string id among the app's secrets; getConnectedApp also
   * rechecks permission and throws ConnectedAppNotFoundException for an unknown app.
   */
  private IConnectedAppSecret findSecretWithValidation(IAuthenticatedUser authUser, String clientId,
      String secretId) throws ConnectedAppSecretNotFoundException{
    List<IConnectedAppSecret> secretList = this.getConnectedApp(authUser, clientId).getSecrets();

    for (IConnectedAppSecret secret : secretList) {
      if (secret.getId().equals(secretId)) {
        return secret;
      }
    }

    throw new ConnectedAppSecretNotFoundException(CommonErrorCode.CONNECTED_APP_SECRET_NOT_FOUND,
        "No secrect found in Connected App");
  }

  /**
   * When the "saas.enabled" setting is true, site admins are allowed as well; otherwise only
   * system admins and service-process users pass.
   */
  private void validateAdminPermission(IAuthenticatedUser authUser) {
    if (m_appConfig.getBool("saas.enabled")) {
      if (!authUser.isSystemAdmin() && !authUser.isServiceProcessUser()
          && !authUser.isSiteAdmin()) {
        throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
            "Calling user does not have permissions for this method.");
      }
    } else {
      if (!authUser.isSystemAdmin() && !authUser.isServiceProcessUser()) {
        throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
            "Calling user does not have permissions for this method.");
      }
    }

  }

  private void validateDomainSafelist(String domainSafelist) {
    // Reject domain safelists that contain a line separator.
    String newline = System.getProperty("line.separator"); // returns the newline character(s)
                                                           // specific to OS
    if (domainSafelist != null && domainSafelist.contains(newline)) {
      throw new InvalidDomainSafelistException(
          CommonErrorCode.INVALID_CONNECTED_APP_DOMAIN_SAFELIST,
          "Domain Safelist contains invalid character.");
    }
  }


}
