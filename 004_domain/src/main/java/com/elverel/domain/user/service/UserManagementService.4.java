package com.elverel.domain.user.service;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.tableau.core.config.IAppConfig;
import com.elverel.auditing.events.AuditHistoryEventWrapper;
import com.elverel.core.localization.ILanguageCode;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.domain.asyncjobs.IAsyncJobService;
import com.elverel.domain.asyncjobs.IJobProgressHandler;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.IExternalUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserOperationResult;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserOperationResult;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.auditevent.UserChangeAuditEventData;
import com.elverel.domain.user.auditevent.UserChangeAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IdentityUtils;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.impl.ImportFormCsvActionError;
import com.elverel.domain.user.service.impl.ImportFormCsvActionResult;
import com.elverel.domain.user.service.impl.ImportFromCsvResult;
import com.elverel.domain.user.service.observers.UserChangeMetadata;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;
import com.elverel.domain.user.util.UserUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and imports local, directory and external users. It also starts CSV user imports and
 * formats their summaries.
 */
@Service
public class UserManagementService implements IUserManagementService {

    private final IAppConfig m_app;

    private final IUserIdentityConfiguration m_userIdentityConfiguration;

    private final IDomainDao m_domainDao;

    private final IUserAuditingService m_userAuditingService;

    private final IDomainService m_domainService;

    private final ISiteService m_siteService;

    private final InternalUserActions m_internalUserActions;

    private final IAsyncJobService m_asyncJobService;

    private final IAuthenticationConfigurationService m_authenticationConfigService;

    private final UserChangesObservationSupport m_observers;

    private final ILocalizedStrings m_localizedStrings;

    private final UserChangeAuditEventHelpers m_userChangeAuditEventHelpers;

    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    private IUserOperationResult createLocalUserInternal(IPendingItemsTracker pendingItemsTracker,
            IAuthenticatedUser authUser, String userName, String friendlyName, String email,
            String decryptedPassword, SiteRole siteRole, Boolean isSystemAdmin,
            Boolean shouldActivateUser) {
        // EnumSet keeps codes in declaration order, and a code added twice appears once.
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        UserChangeAuditEventDataBuilder auditEventDataBuilder = new UserChangeAuditEventDataBuilder(
                UserChangeAuditEventData.UserAuditEventType.USER_CREATE_EVENT);
        auditEventDataBuilder.withUserName(userName);

        if (siteRole != null) {
            auditEventDataBuilder.withSiteRole(siteRole.getStrIdentifier());
        }

        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser,
                auditEventDataBuilder, m_userChangeAuditEventHelpers);
        // The wrapper receives the builder filled above; whatever the lambda returns is cast to
        // IUserOperationResult.
        return (IUserOperationResult) wrapper.audit(() -> {
            final boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration
                    .isLegacyIdentityMatchingDisabled();

            // The identity UUID is registered before any user row is written, with the fixed
            // domain name "default" and no external id.
            UUID identityUuid = registerIdentityUuid(authUser, userName, "default",
                    Optional.empty(), isLegacyIdentityMatchingDisabled);

            SystemUser systemUserEntity = m_internalUserActions.createSystemUserInternal(
                    pendingItemsTracker, authUser, userName, friendlyName, email,
                    m_domainDao.getLocalDomain(), decryptedPassword,
                    shouldActivateUser(shouldActivateUser), null);

            actionResults.add(UserActionResultCode.SYSTEM_USER_CREATED);

            // The identity record is created only when legacy matching is disabled, using the UUID
            // registered before the system user existed. The matching result code is added only in
            // that case.
            if (isLegacyIdentityMatchingDisabled) {
                m_internalUserActions.createSystemUserIdentity(pendingItemsTracker, authUser,
                        systemUserEntity, identityUuid);

                actionResults.add(UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED);
            }

            // The site user is always created unlicensed first; the requested role or the system
            // admin promotion is applied afterwards as a separate step.
            User userEntity = m_internalUserActions.createSiteUserUnlicensed(pendingItemsTracker,
                    authUser, authUser.getSiteId(), systemUserEntity);

            actionResults.add(UserActionResultCode.SITE_USER_CREATED);

            // A null isSystemAdmin counts as false. When promotion is requested, the siteRole
            // argument is not applied here, so the user keeps the unlicensed site role set above.
            if (isSystemAdmin != null && isSystemAdmin.booleanValue()) {

                m_logger.debug(String.format(
                        "Promoting to system administrators a user with name %s.",
                        systemUserEntity.getName()));

                UserActionResultCode promotionResult = m_internalUserActions
                        .tryPromoteUserToSystemAdmin(pendingItemsTracker, authUser,
                                systemUserEntity);

                actionResults.add(promotionResult);
            } else if (siteRole != null && siteRole != SiteRole.UNLICENSED) {

                m_logger.debug(String.format("Updating user with name %s site role to %s.",
                        systemUserEntity.getName(), siteRole.getStrIdentifier()));

                UserActionResultCode roleChangeResult = m_internalUserActions.tryUpdateUserSiteRole(
                        pendingItemsTracker, authUser, userEntity, siteRole,
                        SiteRoleChangeReason.USER_CREATED);

                // NO_CHANGE is not recorded, so callers only see codes for changes that happened.
                if (roleChangeResult != UserActionResultCode.NO_CHANGE) {
                    actionResults.add(roleChangeResult);
                }
            }

            // The site is looked up only to attach its luid to the observer notification.
            ISite site = m_siteService.getSite(userEntity.getSiteId().intValue());

            // Observers run only after the surrounding transaction commits, so a rollback anywhere
            // in this method sends no notification.
            m_observers.notifyObserversAfterTransactionCommit(
                    UserChangeMetadata.created().setActor(authUser)
                            .setNewUserState(
                                    m_internalUserActions.getUnmodifiableUser(userEntity))
                            .setSiteLuid(site.getLuid()));

            m_userAuditingService.auditCreateSiteUser(authUser.getUserId(),
                    UserImpl.getIUser(userEntity));

            return new UserOperationResult(UserImpl.getIUser(userEntity), actionResults);
        });

    }

    /**
     * Only an explicit FALSE returns false; null and TRUE both mean activate.
     */
    private boolean shouldActivateUser(Boolean shouldActivateUser) {
        if (shouldActivateUser == null || (shouldActivateUser != null && shouldActivateUser)) {
            return true;
        }

        return false;
    }

    /**
     * Unlike createLocalUserInternal, this path writes no audit event, notifies no observers, sets
     * no e-mail and always activates the user.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUser createInitialLocalUser(IAuthenticatedUser serviceProcessUser, String userName,
            String friendlyName, String encryptedPassword, String keyId) {

        String decryptedPassword = EncryptionHelper.decryptEncodedData(encryptedPassword, "",
                serviceProcessUser, keyId);

        IDomain localDomain = m_domainDao.getLocalDomain();

        // A null pending-items tracker is passed, so nothing is tracked for this first user.
        SystemUser systemUser = m_internalUserActions.createSystemUserInternal(null,
                serviceProcessUser, userName, friendlyName, null, localDomain, decryptedPassword,
                true, null);

        User siteUser = m_internalUserActions.createSiteUserUnlicensed(null, serviceProcessUser,
                serviceProcessUser.getSiteId(), systemUser);

        return UserImpl.getIUser(siteUser);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUser createInitialExternalUser(IAuthenticatedUser serviceProcessUser,
            IExternalUser validatedUser) {
        // There is no identity UUID and no disabled-user check here; the caller supplies an
        // already validated external user.
        SystemUser systemUser = m_internalUserActions.importSystemUserFromExternalSourceInternal(
                null, serviceProcessUser, validatedUser, null, null);

        User siteUser = m_internalUserActions.createSiteUserUnlicensed(null, serviceProcessUser,
                serviceProcessUser.getSiteId(), systemUser);

        return UserImpl.getIUser(siteUser);
    }

    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    @Override
    public ISystemUserOperationResult importSystemUserFromActiveDirectory(
            IAuthenticatedUser authUser, final String possiblyQualifiedUsername) {
        // A null name is rejected before any directory or configuration lookup.
        if (possiblyQualifiedUsername == null) {
            throw new IllegalArgumentException();
        }

        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

        // A domain nickname in the name is replaced by the domain's canonical name before the
        // directory lookup.
        final ILdapUser ldapUser = m_internalUserActions.findLdapUserByNameFromKnownDomains(
                authUser, normalizeDomainNickname(possiblyQualifiedUsername));

        if (ldapUser == null) {
            throw new TsException(UserErrorCode.USER_NOT_IN_KNOWN_DOMAIN,
                    possiblyQualifiedUsername);
        }

        IAuthenticationConfigurationService.SiteUserAuthConfig siteUserAuthConfig = (IAuthenticationConfigurationService.SiteUserAuthConfig) m_authenticationConfigService
                .getSiteUserAuthConfig(authUser);

        final IDomain knownDomain = m_domainService
                .getDomainWithNicknameResolution(ldapUser.getDomain());

        // The disabled-user check uses the resolved domain name and the directory user name. It
        // runs before any identity UUID is registered, so a rejected user leaves no identity
        // behind.
        if (siteUserAuthConfig.isDisabledDirectoryUserModification(knownDomain.getName(),
                ldapUser.getUsername())) {
            throw new TsException(UserErrorCode.USER_NAME_IS_IN_DISABLED_USER_LIST);
        }

        final boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration
                .isLegacyIdentityMatchingDisabled();

        // The identity is registered with the name exactly as the caller passed it, not the
        // normalized form used for the lookup.
        UUID identityUuid = registerIdentityUuid(authUser, possiblyQualifiedUsername,
                knownDomain.getName(), ldapUser.getExternalId(), isLegacyIdentityMatchingDisabled);

        SystemUser systemUserEntity = importSystemUserFromActiveDirectoryInternal(authUser,
                ldapUser, identityUuid, actionResults);

        // SYSTEM_USER_IMPORTED is added after the import returns, so it is present in every result
        // that is returned.
        actionResults.add(UserActionResultCode.SYSTEM_USER_IMPORTED);

        if (isLegacyIdentityMatchingDisabled) {
            actionResults.add(UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED);
        }

        return new SystemUserOperationResult(new ServiceResult<ISystemUser>(
                m_internalUserActions.getUnmodifiableUser(systemUserEntity), null, actionResults,
                new ArrayList<String>()));
    }

    /**
     * Called only from importSystemUserFromActiveDirectory, so it runs inside that method's
     * transaction.
     */
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    private SystemUser importSystemUserFromActiveDirectoryInternal(IAuthenticatedUser authUser,
            ILdapUser ldapUser, UUID identityUuid, EnumSet<UserActionResultCode> actionResults) {
        SystemUser systemUserEntity = m_internalUserActions.importSystemUserFromExternalSourceInternal(
                null, authUser, ldapUser, identityUuid, null);
        m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.created()
                .setActor(authUser).setNewUserState(m_internalUserActions.getUnmodifiableUser(systemUserEntity)));

        return systemUserEntity;
    }

    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    @Override
    public IUserOperationResult importUserFromActiveDirectory(IAuthenticatedUser authUser,
            final String possiblyQualifiedUsername, SiteRole useRole, Boolean isSystemAdmin) {
        if (possiblyQualifiedUsername == null) {
            throw new IllegalArgumentException();
        }
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

        final ILdapUser ldapUser = m_internalUserActions.findLdapUserByNameFromKnownDomains(
                authUser, normalizeDomainNickname(possiblyQualifiedUsername));

        if (ldapUser == null) {
            throw new TsException(UserErrorCode.USER_NOT_IN_KNOWN_DOMAIN,
                    possiblyQualifiedUsername);
        }

        final IAuthenticationConfigurationService.SiteUserAuthConfig siteUserAuthConfig = (IAuthenticationConfigurationService.SiteUserAuthConfig) m_authenticationConfigService
                .getSiteUserAuthConfig(authUser);

        final IDomain knownDomain = m_domainService
                .getDomainWithNicknameResolution(ldapUser.getDomain());

        if (siteUserAuthConfig.isDisabledDirectoryUserModification(knownDomain.getName(),
                ldapUser.getUsername())) {
            throw new TsException(UserErrorCode.USER_NAME_IS_IN_DISABLED_USER_LIST);
        }

        final boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration
                .isLegacyIdentityMatchingDisabled();

        UUID identityUuid = registerIdentityUuid(authUser, possiblyQualifiedUsername,
                knownDomain.getName(), ldapUser.getExternalId(), isLegacyIdentityMatchingDisabled);

        // The promotion result code, if any, is added to actionResults inside this call, before
        // SITE_USER_IMPORTED.
        User siteUserEntity = importUserFromActiveDirectoryInternal(authUser, ldapUser,
                identityUuid, useRole, isSystemAdmin, actionResults);
        actionResults.add(UserActionResultCode.SITE_USER_IMPORTED);

        if (isLegacyIdentityMatchingDisabled) {
            actionResults.add(UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED);
        }

        return new UserOperationResult(UserImpl.getIUser(siteUserEntity), actionResults);
    }

    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    private User importUserFromActiveDirectoryInternal(IAuthenticatedUser authUser,
            ILdapUser ldapUser, UUID identityUuid, SiteRole useRole, Boolean isSystemAdmin,
            EnumSet<UserActionResultCode> actionResults) {

        User siteUserEntity = m_internalUserActions.importSiteUserFromExternalSourceInternal(null,
                authUser, authUser.getSiteId(), ldapUser, identityUuid, null, useRole);

        ISite site = m_siteService.getSite(siteUserEntity.getSiteId().intValue());
        m_observers.notifyObserversAfterTransactionCommit(
                UserChangeMetadata.created().setActor(authUser)
                        .setNewUserState(
                                m_internalUserActions.getUnmodifiableUser(siteUserEntity))
                        .setSiteLuid(site.getLuid()));

        // Promotion runs after the observer notification has been queued, and only when
        // isSystemAdmin is TRUE.
        if (isSystemAdmin != null && isSystemAdmin.booleanValue()) {
            UserActionResultCode promotionResult = m_internalUserActions
                    .tryPromoteUserToSystemAdmin(null, authUser, siteUserEntity.getSystemUser());
            actionResults.add(promotionResult);
        }

        return siteUserEntity;
    }

    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    @Override
    public IUserOperationResult importExternalUser(IAuthenticatedUser authUser, String emailAddress,
            SiteRole useRole, SiteUserAuthSetting authSetting) {
        if (StringUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("The email address provided is null or empty.");
        }
        // The duplicate check runs before the role check, so an existing user with UNLICENSED
        // reports USERNAME_ALREADY_EXISTS.
        if (userAlreadyExists(authUser, emailAddress)) {
            throw new TsException(UserErrorCode.USERNAME_ALREADY_EXISTS);
        }

        // In this overload the e-mail address always serves as the external id, and domain and
        // display name are always null.
        String externalId = emailAddress;
        String domain = null;
        String displayName = null;

        // Only UNLICENSED is rejected; a null role is passed on unchanged.
        if (useRole == SiteRole.UNLICENSED) {
            throw new TsException(UserErrorCode.CANNOT_IMPORT_AS_UNLICENSED);
        }

        IUser user = importExternalUserInternal(authUser, emailAddress, useRole, externalId,
                domain, displayName, authSetting);

        // The returned codes are fixed and not taken from the work actually done.
        return new UserOperationResult(user, EnumSet.of(UserActionResultCode.SYSTEM_USER_CREATED,
                UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED,
                UserActionResultCode.SITE_USER_CREATED));
    }

    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    @Override
    public IUserOperationResult importExternalUser(IAuthenticatedUser actor, String emailAddress,
            SiteRole useRole, String externalId, String domain, String displayName) {
        if (StringUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("The email address provided is null or empty.");
        }
        if (userAlreadyExists(actor, emailAddress)) {
            throw new TsException(UserErrorCode.USERNAME_ALREADY_EXISTS);
        }

        if (useRole == SiteRole.UNLICENSED) {
            throw new TsException(UserErrorCode.CANNOT_IMPORT_AS_UNLICENSED);
        }

        // Only null falls back to the e-mail address; an empty external id is passed on as is.
        if (externalId == null) {
            externalId = emailAddress;
        }

        // This overload always uses SiteUserAuthSetting.Unspecified.
        IUser user = importExternalUserInternal(actor, emailAddress, useRole, externalId, domain,
                displayName, SiteUserAuthSetting.Unspecified);

        return new UserOperationResult(user, EnumSet.of(UserActionResultCode.SYSTEM_USER_CREATED,
                UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED,
                UserActionResultCode.SITE_USER_CREATED));
    }

    /**
     * Returns the input unchanged when its domain part does not resolve to a known domain. A bare
     * user name is resolved against the default domain name.
     */
    public String constructFQDNForKnownDomain(String possiblyQualifiedUsername) {
        UserIdentity importUser = IdentityUtils.splitUsernameDomainString(possiblyQualifiedUsername,
                m_authenticationConfigService.getDefaultDomainName());
        IDomain domain = m_domainService.getDomainWithNicknameResolution(importUser.getDomain());
        if (domain == null) {
            return possiblyQualifiedUsername;
        }
        return UserUtils.constructFullyQualifiedName(domain.getName(), importUser.getUserName());
    }

    /**
     * A domain that does not resolve is kept exactly as written, so unknown domains pass through
     * unchanged.
     */
    private String normalizeDomainNickname(final String possiblyQualifiedUsername) {
        return UserUtils.normalizeDomainString(possiblyQualifiedUsername, (originalDomain) -> {
            IDomain normalizedDomain = m_domainService.getDomainWithNicknameResolution(originalDomain);
            return normalizedDomain == null ? originalDomain : normalizedDomain.getName();
        });
    }

    /**
     * Builds a human readable summary for CSV import with line import
     * statistics and the details of at most 20 errors.
     *
     * @param importResult result of the CSV import
     * @param languageCode language of the summary
     * @return the localized summary
     */
    private String getHumanReadableCSVImportSummary(ImportFromCsvResult importResult,
            ILanguageCode languageCode) {

        StringBuilder detailsString = new StringBuilder();
        if (!importResult.getErrors().isEmpty()) {
            detailsString.append(m_localizedStrings.get("importcsvsummary.error.details",
                    languageCode) + "\n");

            // Only the first 20 errors are listed. With 25 errors, 20 lines are written followed
            // by one remaining-errors line. With exactly 20 errors the loop ends before the check,
            // so no remaining-errors line is added.
            int i = 0;
            for (final ImportFormCsvActionError err : importResult.getErrors()) {
                if (i == 20) {
                    detailsString.append(m_localizedStrings.get("importcsvsummary.remainingerror",
                            languageCode) + "\n");
                    break;
                }

                detailsString.append(m_localizedStrings.get("importcsvsummary.error.line",
                        languageCode, err.getLine(), err.getUserName(), err.getMessage()) + "\n");
                i++;
            }
        }

        // Four count lines come first, then the error details block, which is empty when there are
        // no errors.
        return String.format(
                m_localizedStrings.get("importcsvsummary.line.processed", languageCode,
                        importResult.getProcessedLineCount()) + "\n"
                        + m_localizedStrings.get("importcsvsummary.line.skipped", languageCode,
                                importResult.getSkippedLineCount()) + "\n"
                        + m_localizedStrings.get("importcsvsummary.users.added.count", languageCode,
                                importResult.getResults().size()) + "\n"
                        + m_localizedStrings.get("importcsvsummary.errors.count", languageCode,
                                importResult.getErrors().size())
                        + "\n%s",
                detailsString.toString());
    }

    /**
     * Builds a JSON object with processedLineCount, skippedLineCount, a results array of
     * {username, line, codes} and an errors array of {username?, line, errorCode, message}.
     */
    private String constructDetailedStatusViewModel(ImportFromCsvResult importResult) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        JsonFactory factory = new JsonFactory();
        try {
            JsonGenerator jGenerator = factory.createGenerator(stream);
            jGenerator.writeStartObject();

            jGenerator.writeObjectField("processedLineCount",
                    importResult.getProcessedLineCount());

            jGenerator.writeObjectField("skippedLineCount", importResult.getSkippedLineCount());

            jGenerator.writeFieldName("results");
            jGenerator.writeStartArray();
    
            for (ImportFormCsvActionResult actionResult : importResult.getResults()) {
                jGenerator.writeStartObject();
                jGenerator.writeObjectField("username", actionResult.getUserName());
                jGenerator.writeObjectField("line", actionResult.getLine());
                jGenerator.writeFieldName("codes");
                jGenerator.writeStartArray();
                for (UserActionResultCode resultCode : actionResult.getResultCodes()) {
                    // Each code is written as its numeric value, not its name.
                    jGenerator.writeNumber(resultCode.value);
                }
                jGenerator.writeEndArray();
                jGenerator.writeEndObject();
            }
            jGenerator.writeEndArray();

            jGenerator.writeFieldName("errors");
            jGenerator.writeStartArray();
            for (ImportFormCsvActionError actionError : importResult.getErrors()) {
                jGenerator.writeStartObject();
                // A null user name leaves out the username field entirely instead of writing a
                // JSON null. File-level errors are added with a null name.
                if (actionError.getUserName() != null) {
                    jGenerator.writeObjectField("username", actionError.getUserName());
                }
                jGenerator.writeObjectField("line", actionError.getLine());
                jGenerator.writeObjectField("errorCode", actionError.getErrorCode().getErrorCode());
                jGenerator.writeObjectField("message", actionError.getMessage());
                jGenerator.writeEndObject();
            }                                   
            jGenerator.writeEndArray();

            jGenerator.writeEndObject();
            // The flush pushes buffered generator output into the stream; without it toString can
            // return partial or empty JSON.
            jGenerator.flush();

            return stream.toString();
        } catch (Exception ex) {
            m_logger.debug(ex.getMessage());
        }

        return "";
    }

    private void handleImportCsvResults(IJobProgressHandler jobProgress, File csvFile,
            ImportFromCsvResult importResult, ILanguageCode languageCode) {
        // Status and notes are recorded from the import result before the uploaded file is
        // deleted.
        jobProgress.setDetailedStatus(constructDetailedStatusViewModel(importResult));
        jobProgress.setNotes(getHumanReadableCSVImportSummary(importResult, languageCode));
        csvFile.delete();
    }

    // Checks the extension and size of the CSV file when validation is enabled.
    private boolean isValidCsvFile(IJobProgressHandler jobProgress, File csvFile,
            ImportFromCsvResult importResult, ILanguageCode languageCode) {
        // With the feature off, every file passes, whatever its extension or size.
        if (!m_app.getBool("features.ValidateCsvFile")) {
            return true;
        }

        String fileExtension = FilenameUtils.getExtension(csvFile.getName());
        // Accepts "csv" or "txt" in any letter case, or no extension at all. For example,
        // "users.CSV" and "users" pass, while "users.xlsx" fails.
        if (!fileExtension.equalsIgnoreCase("csv") && !fileExtension.equalsIgnoreCase("txt")
                && !fileExtension.isEmpty()) {
            // Line 0 with a null user name marks an error about the whole file rather than a row.
            importResult.addError(0, null,
                    new InvalidParameterException(UserErrorCode.USER_CSV_UNEXPECTED_FILENAME_EXTENSION,
                            m_localizedStrings.get("importcsvsummary.error.unexpected_extension",
                                    languageCode)));
            m_logger.error("importUsersFromCsv: Unexpected filename extension for CSV file");
            return false;
        }

        // The limit is 100 * 1024 * 1024 = 104857600 bytes. The check is strictly greater than, so
        // a file of exactly that size passes.
        long maxLength = 104857600L;
        if (csvFile.length() > maxLength) {
            importResult.addError(0, null,
                    new InvalidParameterException(UserErrorCode.USER_CSV_FILESIZE_EXCEEDS_LIMIT,
                            m_localizedStrings.get("importcsvsummary.error.size_limit",
                                    languageCode, maxLength)));
            m_logger.error("importUsersFromCsv: CsvFile exceeds size limit of 104857600");
            return false;
        }
        return true;
    }

    /**
     * The CSV is neither read nor checked here. The worker does the work asynchronously, and this
     * method returns whatever the job service's start returns.
     */
    public int importUsersFromCsv(IAuthenticatedUser authUser, File csvFile,
            SiteUserAuthSetting authSetting, SiteRole useRoleDefault, Boolean isSystemAdminDefault,
            ILanguageCode languageCode) {

        ImportUsersFromCsvAsyncWorker worker = new ImportUsersFromCsvAsyncWorker(authSetting,
                authUser, csvFile, useRoleDefault, isSystemAdminDefault, languageCode);

        return m_asyncJobService.start(authUser, worker);
    }
}
