package com.elverel.domain.user.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.localization.ILanguageCode;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.exceptions.CannotImportUserException;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.search.IBulkIndexingPendingItemsTracker;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteSAMLConfiguration;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.IExternalUser;
import com.elverel.domain.user.IExternalUserProvider;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.configuration.IdentityStoreType;
import com.elverel.domain.user.csv.CsvUserIdentityDefaultDomainConverter;
import com.elverel.domain.user.csv.CsvUserParams;
import com.elverel.domain.user.csv.LicenseLevel;
import com.elverel.domain.user.csv.common.StringArrayToObjectConverter;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.ISystemUserIdentityDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.SystemUserIdentity;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.impl.ImportFromCsvResult;
import com.elverel.domain.user.service.impl.UserActionParams;
import com.elverel.utils.UnicodeUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * CSV user import implementation.
 */
@Component
public class ImportFromCsvLogic {

    private final Logger m_logger = LoggerFactory.getLogger(ImportFromCsvLogic.class);
    private final IAppConfig m_app;
    /**
     * Read on every row to choose between identity-UUID matching and legacy matching by domain and
     * user name.
     */
    private final IUserIdentityConfiguration m_userIdentityConfiguration;
    private final ISiteService m_siteService;
    private final ISiteSettingsService m_siteSettingsService;
    private final ISystemUserDao m_systemUserDao;
    private final ISystemUserIdentityDao m_systemUserIdentityDao;
    private final IUserIdentityService m_userIdentityService;
    /**
     * Validates a supplied password against an existing system user when the local site processor
     * updates that user.
     */
    private final SystemUserPasswordHelper m_systemUserPasswordHelper;
    private final IExternalUserProvider m_externalUserProvider;
    private final ILdapSearchService m_ldapSearchService;
    private final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    /**
     * Builds UserActionParams from directory records for the two AD processors.
     */
    private final InternalUserActions m_internalUserActions;
    private final ImportSiteUserLogic m_importSiteUserLogic;
    /**
     * Receives the params built by the two system-user processors; the site processors send theirs
     * to m_importSiteUserLogic instead.
     */
    private final ImportSystemUserLogic m_importSystemUserLogic;
    private final IDomainService m_domainService;
    /**
     * Maps a CSV row's string columns onto CsvUserParams fields; column 0, which the error path in
     * importUsers also reads as the user name, may get its own converter in the constructor.
     */
    private final StringArrayToObjectConverter<CsvUserParams> m_converter;
    /**
     * Supplies the bulk-indexing tracker that importUsers opens once per run and shares across
     * every row.
     */
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final ILocalizedStrings m_localizedStrings;

    /**
     * License levels that can hold an admin role; canMakeAdmin, pickSiteAdminRole and the
     * single-site system-admin check in resolveFromSiteSettings all test this set, so changing it
     * changes all three rules.
     */
    private static final EnumSet<LicenseLevel> ADMIN_LICENSE_LEVELS =  EnumSet.of( LicenseLevel.INTERACTOR, LicenseLevel.AUTHOR);

    /**
     * Stores the collaborators and builds the row converter; whether column 0 gets the
     * default-domain converter is decided once, from the auth mode at construction time.
     */
    @Autowired
    public ImportFromCsvLogic(
            IAppConfig app,
            IUserIdentityConfiguration userIdentityConfiguration,
            ILdapSearchService ldapSearchService,
            ISystemUserDao systemUserDao,
            ISystemUserIdentityDao systemUserIdentityDao,
            IUserIdentityService userIdentityService,
            SystemUserPasswordHelper systemUserPasswordHelper,
            IAuthenticationConfigurationService authenticationConfigService,
            InternalUserActions internalUserActions,
            ImportSiteUserLogic importSiteUserLogic,
            ImportSystemUserLogic importSystemUserLogic,
            IExternalUserProvider externalUserProvider,
            ISiteSAMLConfigurationService siteSAMLConfigurationService,
            ISiteService siteService,
            ISiteSettingsService siteSettingsService,
            IDomainService domainService,
            IPendingItemsTrackerFactory trackerFactory,
            ILocalizedStrings localizedStrings) throws Exception {
        m_app = app;
        m_userIdentityConfiguration = userIdentityConfiguration;
        m_authenticationConfigService = authenticationConfigService;
        m_siteService = siteService;
        m_siteSettingsService = siteSettingsService;
        m_systemUserDao = systemUserDao;
        m_systemUserIdentityDao = systemUserIdentityDao;
        m_userIdentityService = userIdentityService;
        m_systemUserPasswordHelper = systemUserPasswordHelper;
        m_ldapSearchService = ldapSearchService;
        m_internalUserActions = internalUserActions;
        m_importSiteUserLogic = importSiteUserLogic;
        m_importSystemUserLogic = importSystemUserLogic;
        m_externalUserProvider = externalUserProvider;

        // The converter is bound to the field mapping of CsvUserParams; the override below
        // replaces only the converter for column 0.
        m_converter = StringArrayToObjectConverter.newConverter(CsvUserParams.class);
        // With external or local auth, column 0 is parsed by
        // CsvUserIdentityDefaultDomainConverter; in any other mode, Active Directory included, the
        // default field converter stays.
        if (m_authenticationConfigService.isExternalAuth() || m_authenticationConfigService.isLocalAuth()) {
            m_converter.overrideFieldConverter(
                    0, new CsvUserIdentityDefaultDomainConverter());
        }
        m_siteSAMLConfigurationService = siteSAMLConfigurationService;
        m_domainService = domainService;
        m_trackerFactory = trackerFactory;
        m_localizedStrings = localizedStrings;
    }

    /**
     *
     * @param systemAdminDefault if not null, sets AdminState for new users accordingly
     * @param siteRoleDefault if not null, used as site role where the CSV line specifies none
     */
    public void importUsersFromCsv(
            IPendingItemsTracker tracker,
            IAuthenticatedUser authUser,
            Iterator<String []> csvLineIterator,
            SiteUserAuthSetting authSetting,
            ImportFromCsvResult importResult,
            SiteRole siteRoleDefault,
            Boolean systemAdminDefault,
            ILanguageCode languageCode) {


        // Only a system admin may pass a system-admin default; the check runs before any row is
        // read, so a refusal leaves importResult untouched and schedules no re-index.
        if (systemAdminDefault != null && !authUser.isSystemAdmin()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "Current user cannot set/remove systemAdmin role.");
        }

        // The two defaults cannot be combined: siteRoleDefault VIEWER with systemAdminDefault
        // false is rejected here, even though false would make nobody an admin.
        if (systemAdminDefault != null && siteRoleDefault != null) {
            throw new InvalidParameterException(CommonErrorCode.MUTUALLY_EXCLUSIVE_PARAMETERS_SPECIFIED, "Parameters siteRole and systemAdmin are mutually exclusive.");
        }

        // The processor is chosen once for the whole file, so every row goes through the same auth
        // scheme; a failure while building it, such as reading the SAML configuration, propagates
        // before the try block and schedules no re-index.
        IImportFromCsvProcessor userResolver = getUserImportProcessor(authUser, authSetting, siteRoleDefault, systemAdminDefault, languageCode);

        // The finally block runs even when importUsers throws, so the site re-index is also
        // scheduled after a partial import.
        try {
            importUsers(authUser, csvLineIterator, userResolver, importResult, languageCode);
        } finally {
            // When this flag is false, the local and AD site processors filter USER and GROUP
            // index requests out, and this one SITE UPDATE_CHILDREN request stands in for them;
            // the other site processors index normally either way.
            if (!m_app.getBool("vizportal.csv_user_mgmt.index_site_users")) {
                addSiteUsersForIndexing(tracker, authUser.getSiteId());
            }
        }
    }

    /**
     * Queues one site-level update for the caller's site on the tracker passed by the caller, not
     * on the bulk tracker from importUsers, which is already closed by the time this runs.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    private void addSiteUsersForIndexing(IPendingItemsTracker tracker, int siteID) {
        m_logger.debug("Adding indexing for site ID: " + siteID);
        tracker.scheduleForIndexing(SearchIndexEntityType.SITE, IPendingSearchUpdate.IndexOperation.UPDATE_CHILDREN, siteID);
    }

    /**
     *
     * @param systemAdminDefault if not null, sets AdminState for new users accordingly
     */
    public void importSystemUsersFromCsv(
            IAuthenticatedUser authUser,
            Iterator<String []> csvLineIterator,
            ImportFromCsvResult importResult,
            Boolean systemAdminDefault, ILanguageCode languageCode) {
        // System users go through a processor that takes no site-role default, and no site
        // re-index is scheduled afterwards.
        IImportFromCsvProcessor userResolver = getSystemUserImportProcessor(systemAdminDefault, languageCode);
        importUsers(authUser, csvLineIterator, userResolver, importResult, languageCode);
    }

    /**
     * Active Directory mode uses the directory-backed processor; every other mode, external
     * included, falls to the local one, which accepts only rows in the local domain.
     */
    private IImportFromCsvProcessor getSystemUserImportProcessor(
            Boolean systemAdminDefault, ILanguageCode languageCode) {

        if (m_authenticationConfigService.isActiveDirectoryAuth()) {
            return new SystemUserImportProcessorAD(systemAdminDefault, languageCode);
        } else {
            return new SystemUserImportProcessorLocal(systemAdminDefault);
        }

    }

    /**
     * Chooses first by server auth mode, then by the site's auth setting; the three mode checks
     * run in order, so if more than one mode reports true, AD wins over external and external wins
     * over local.
     */
    private IImportFromCsvProcessor getUserImportProcessor(
            IAuthenticatedUser authUser,
            SiteUserAuthSetting authSetting,
            SiteRole siteRoleDefault,
            Boolean systemAdminDefault,
            ILanguageCode languageCode) {

        if (m_authenticationConfigService.isActiveDirectoryAuth()) {
            m_logger.debug("Picking AD import processsor.");
            return new UserImportProcessorAD(siteRoleDefault, systemAdminDefault, languageCode);
        } else if (m_authenticationConfigService.isExternalAuth()) {
            // For external auth, a null, DEFAULT or TABID_WITH_MFA setting selects the external
            // processor; any other setting selects the third-party processor.
            if (authSetting == null ||
                    authSetting == SiteUserAuthSetting.DEFAULT ||
                    authSetting == SiteUserAuthSetting.TABID_WITH_MFA) {
                m_logger.debug("Picking external import processsor.");
                return new UserImportProcessorExternal(authUser, siteRoleDefault);
            } else {
                m_logger.debug("Picking third-party import processsor.");
                return new UserImportProcessorThirdParty(authUser, siteRoleDefault, systemAdminDefault, authSetting);
            }
        } else if (m_authenticationConfigService.isLocalAuth()) {
            // For local auth TABID_WITH_MFA is not special: any setting other than null or DEFAULT
            // selects the site-specific SAML processor.
            if (authSetting == null || authSetting == SiteUserAuthSetting.DEFAULT) {
                m_logger.debug("Picking local import processsor.");
                return new UserImportProcessorLocal(siteRoleDefault, systemAdminDefault, languageCode);
            } else {
                m_logger.debug("Picking site-specific SAML import processsor.");
                return new UserImportProcessorSiteSpecificSaml(authUser, siteRoleDefault, systemAdminDefault, authSetting);
            }
        }

        // Reached only when none of the three auth-mode checks matched.
        m_logger.debug("Defaulting to local import processsor.");
        return new UserImportProcessorLocal(siteRoleDefault, systemAdminDefault, languageCode);
    }

    private boolean hasTooManyErrors(ImportFromCsvResult importResult, ILanguageCode languageCode) {
        if (!m_app.getBool("features.ValidateCsvFile")) {
            return false;
        }
        int maxErrors = 3;
        int maxProcessedLineCount = 10;
        if (importResult.getErrors().size() >= maxErrors && importResult.getProcessedLineCount() <= maxProcessedLineCount) {
            // The stop is itself recorded as an error on the last processed line with no user
            // name, so the result shows where processing ended; the loop exits right after, so the
            // extra error never triggers another check.
            importResult.addError(
                    importResult.getProcessedLineCount(),
                    null,
                    new InvalidParameterException(UserErrorCode.USER_CSV_TOO_MANY_ERRORS, m_localizedStrings.get("importcsvsummary.error.too_many_errors", languageCode))
            );
            m_logger.error("Import from CSV: Processing stopped due to too many errors");
            return true;
        }
        return false;
    }

    /**
     * Drives the row loop shared by site and system imports. lineNumber counts every row read,
     * blank ones included, so reported numbers match the row's position in the iterator.
     */
    private void importUsers(
            IAuthenticatedUser authUser,
            Iterator<String []> csvLineIterator,
            IImportFromCsvProcessor importProcessor,
            ImportFromCsvResult importResult,
            ILanguageCode languageCode) {

        // Read once per import and passed to constructCsvUserParams for rows whose identity
        // carries no domain.
        String defaultDomainName = m_authenticationConfigService.getDefaultDomainName();
        // Qualified names already handed to the processor during this call. A name is added before
        // the processor runs, so even when that first row fails, later rows with the same name are
        // recorded as IGNORED and not imported, whatever their other columns say.
        Set<String> processedUsers = Sets.newHashSet();

        int lineNumber = 0;
        int skippedLineNumber = 0;

        // One bulk tracker spans all rows and is closed when the loop ends, normally or by
        // exception; any exception not handled per row, including one thrown while closing the
        // tracker, is turned into InternalServerErrorException.
        try (IBulkIndexingPendingItemsTracker tracker = m_trackerFactory.getBulkIndexingPendingItemsTracker()) {
            while (csvLineIterator.hasNext() && !hasTooManyErrors(importResult, languageCode)) {
                ++lineNumber;
                // Set before the row is handled so that any error recorded for this row, and the
                // next hasTooManyErrors check, see the current line count.
                importResult.setProcessedLineCount(lineNumber);
                String[] csvLine = csvLineIterator.next();
                // A row of exactly one empty column counts as blank: it still advances lineNumber
                // but is reported only through the skipped count, never as a result or error.
                if (csvLine.length == 1 && csvLine[0].isEmpty()) {
                    // Skip blank lines
                    ++skippedLineNumber;
                    importResult.setSkippedLineCount(skippedLineNumber);
                    continue;
                }

                // Stays null if validation or conversion fails, in which case the error path below
                // may fall back to raw column 0.
                String username = null;

                try {
                    // Runs before conversion, so an unprintable or over-long value fails the row
                    // without reaching the converter or the domain lookup.
                    validateCsvInpit(csvLine);
                    // A fresh set per row; the processor adds its result codes to it and addResult
                    // then stores them against this line.
                    EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                    CsvUserParams csvUser = constructCsvUserParams(csvLine, defaultDomainName);
                    // The duplicate key is the qualified name after constructCsvUserParams
                    // resolved the domain, not the raw text of column 0.
                    username = csvUser.getQualifiedName();

                    if (processedUsers.contains(username)) {
                        // No warning; just record that the import skipped processing this user.
                        importResult.addResult(lineNumber, username, UserActionResultCode.IGNORED);
                    } else {
                        processedUsers.add(username);
                        importProcessor.importUser(tracker, authUser, csvUser, actionResults);
                        importResult.addResult(lineNumber, username, actionResults);
                    }
                } catch (DomainException ex) {
                    // For rows of two or more columns, raw column 0 replaces any parsed name in
                    // the error report; a one-column row keeps the parsed name, or null if parsing
                    // had failed.
                    if (csvLine.length > 1) {
                        username = csvLine[0];
                    }
                    m_logger.warn("Exception while importing user [" + username + "], line [" + lineNumber + "]", ex);
                    importResult.addError(lineNumber, username, ex);
                }
            }
        } catch (Exception ex) {
            m_logger.error("Import from CSV exception: line [" + lineNumber + "]", ex);
            // Results already added for earlier rows stay in the caller's importResult when this
            // is thrown.
            throw new InternalServerErrorException("Import from CSV", ex);
        }
    }

    /**
     * Every column, empty ones included, must be printable text and at most 255 characters as
     * counted by UnicodeUtils rather than by String.length(); a value of 256 such characters fails
     * the row with USER_CSV_PARAMETER_TOO_LONG.
     */
    private void validateCsvInpit(String[] csvLine) {
        for (String arg : csvLine) {
            if (!UnicodeUtils.isPrintableString(arg)) {
                throw new InvalidParameterException(UserErrorCode.USER_CSV_PARAM_NOT_TEXT);
            }
            if (UnicodeUtils.getUnicodeCharacterCount(arg) > 255) {
                throw new InvalidParameterException(UserErrorCode.USER_CSV_PARAMETER_TOO_LONG);
            }
        }
    }

    /**
     * Fills in the identity's domain after conversion: a row without a domain gets
     * defaultDomainName, and a domain given by nickname is replaced by the full name that
     * IDomainService resolves.
     */
    CsvUserParams constructCsvUserParams(String [] csvLine, String defaultDomainName) {
        CsvUserParams csvUser = m_converter.convert(csvLine);
        if (csvUser.getDomainName() == null) {
            // The identity is rebuilt from domain and user name only, with null as its first
            // argument.
            csvUser.setUserIdentity(new UserIdentity(null, defaultDomainName, csvUser.getUsername()));
        } else {
            IDomain fullyQualifiedDomain = m_domainService.getDomainWithNicknameResolution(csvUser.getDomainName());
            // An unresolved domain is not an error here; the identity built by the converter is
            // kept as written, and later steps such as the local processors' domain check see that
            // name.
            if (fullyQualifiedDomain != null) {
                csvUser.setUserIdentity(new UserIdentity(null, fullyQualifiedDomain.getName(), csvUser.getUsername()));
            }
        }
        return csvUser;
    }

    /**
     * Returns null in two cases: a default applies and the site-role default is itself null, or
     * the triplet is invalid and a WRONG_PARAMS code has been added. The checks run in order and
     * the first failure wins, so AUTHOR with publisher None fails as an author even when an admin
     * level is also set. Example: INTERACTOR, Explicit, admin site gives SITE_ADMIN_EXPLORER.
     */
    @CheckForNull
    private static SiteRole constructSiteRole(
            LicenseLevel license, IUser.PublisherState publisher, IUser.AdminLevel admin,
            EnumSet<UserActionResultCode> actionResults,
            SiteRole siteRoleDefault, Boolean systemAdminDefault) {


        // If none of license, publisher, admin is specified and a default is specified, the default wins.
        if (allNull(license, publisher, admin) && anyDefaultSpecified(siteRoleDefault, systemAdminDefault)) {
            // When only systemAdminDefault is set this returns null, leaving the site role unset
            // with no result code.
            return siteRoleDefault;
        }

        // Treat missing values as none.
        if (license == null) { license = LicenseLevel.UNLICENSED; }
        if (publisher == null) { publisher = IUser.PublisherState.None; }
        if (admin == null) { admin = IUser.AdminLevel.none; }

        // Authors must have publisher state Explicit.
        if (isInvalidAuthorParams(license, publisher)) {
            actionResults.add(UserActionResultCode.WRONG_PARAMS_FOR_AUTHOR);
            return null;
        }

        // Any admin level needs INTERACTOR or AUTHOR with publisher Explicit; for example BASIC
        // with admin site adds WRONG_PARAMS_FOR_ADMIN.
        if (isInvalidAdminParams(license, publisher, admin)) {
            actionResults.add(UserActionResultCode.WRONG_PARAMS_FOR_ADMIN);
            return null;
        }

        // Basic Viewers without admin rights can't be publishers.
        if (isInvalidBasicViewerParams(license, publisher, admin)) {
            // BASIC with Explicit is excluded here only without an admin level, but with one it
            // already failed the admin check above, so every BASIC row with Explicit is rejected
            // one way or the other.
            actionResults.add(UserActionResultCode.WRONG_PARAMS_FOR_BASIC);
            return null;
        }

        // Past the checks the triplet is consistent, so the pickers below only map it and never
        // reject.
        return pickSiteRoleFromValidTriplet(license, publisher, admin, actionResults);
    }

    private static boolean isInvalidAuthorParams(LicenseLevel license, IUser.PublisherState publisher) {
        return license == LicenseLevel.AUTHOR && publisher != IUser.PublisherState.Explicit;
    }

    /**
     * Uses canMakeAdmin, the same rule UserRoleResolver.constructAdminFlag applies to system-admin
     * requests.
     */
    private static boolean isInvalidAdminParams(LicenseLevel license, IUser.PublisherState publisher, IUser.AdminLevel admin) {
        return admin != IUser.AdminLevel.none && !canMakeAdmin(license, publisher);
    }

    private static boolean isInvalidBasicViewerParams(LicenseLevel license, IUser.PublisherState publisher, IUser.AdminLevel admin) {
        return license == LicenseLevel.BASIC && admin == IUser.AdminLevel.none && publisher == IUser.PublisherState.Explicit;
    }

    /**
     * A system admin level on a site import is reduced to the matching site admin role with
     * ADMIN_STATUS_CAPPED added; for example AUTHOR, Explicit, system yields SITE_ADMIN_CREATOR
     * plus that code.
     */
    private static SiteRole pickSiteRoleFromValidTriplet(LicenseLevel license, IUser.PublisherState publisher, IUser.AdminLevel admin, EnumSet<UserActionResultCode> actionResults) {
        switch (admin) {
            case system:
                // System admin is capped to site admin; falls through.
                actionResults.add(UserActionResultCode.ADMIN_STATUS_CAPPED);
            case site:
                // Site/System administrators are of SiteRole SITE_ADMIN_CREATORs or SITE_ADMIN_EXPLORERs.
                return pickSiteAdminRole(license);
            case none:
                // all other users are of the "simple" role types.
                return pickNonAdminSiteRole(license, publisher);
        }
        // Reached for any AdminLevel value the switch does not list.
        throw new IllegalStateException("Unhandled case - " + admin);
    }

    private static boolean anyDefaultSpecified(SiteRole siteRoleDefault, Boolean systemAdminDefault) {
        return siteRoleDefault != null || systemAdminDefault != null;
    }


    /**
     * Both constructSiteRole and constructAdminFlag use this test to decide when the defaults take
     * over from the row.
     */
    private static boolean allNull(LicenseLevel license, IUser.PublisherState publisher, IUser.AdminLevel admin) {
        return license == null && publisher == null && admin == null;
    }

    /**
     * Only INTERACTOR looks at publisher; AUTHOR maps to CREATOR and BASIC to VIEWER without
     * checking it, because the validity checks already forced AUTHOR to Explicit and kept BASIC
     * away from it.
     */
    private static SiteRole pickNonAdminSiteRole(LicenseLevel license, IUser.PublisherState publisher) {
        switch (license) {
        case AUTHOR:
            return SiteRole.CREATOR;
        case INTERACTOR:
            if (publisher == IUser.PublisherState.Explicit) {
                return SiteRole.EXPLORER_CAN_PUBLISH;
            } else {
                return SiteRole.EXPLORER;
            }
        case BASIC:
            return SiteRole.VIEWER;
        case UNLICENSED:
            return SiteRole.UNLICENSED;
        }

        // Reached for any LicenseLevel value the switch does not list.
        throw new IllegalStateException("Unhandled case - " + license);
    }

    /**
     * Given a prior check for a valid site administrator
     * LicenseLevel can only be AUTHOR or INTERACTOR
     *
     * @param license LicenseLevel
     * @return SiteRole.SITE_ADMIN_*
     */
    private static SiteRole pickSiteAdminRole(LicenseLevel license) {

        // Within this class it is called only after isInvalidAdminParams passed, so the license
        // here is already INTERACTOR or AUTHOR.
        if (!ADMIN_LICENSE_LEVELS.contains(license)) {
            throw new IllegalStateException("Invalid admin LicenseLevel" +  license);
        }

        switch (license) {
        case AUTHOR:
            return SiteRole.SITE_ADMIN_CREATOR;
        case INTERACTOR:
            return SiteRole.SITE_ADMIN_EXPLORER;
        }
        throw new IllegalStateException("Unhandled case - " + license);
    }

    /**
     * Given a license and a publisher role, is this a context in which we can create a site administrator?
     */
    private static boolean canMakeAdmin(LicenseLevel license, IUser.PublisherState publisher) {
        // Both conditions are required: AUTHOR with publisher None, or BASIC with Explicit, cannot
        // be made an admin.
        return ADMIN_LICENSE_LEVELS.contains(license) && publisher == IUser.PublisherState.Explicit;
    }

    /**
     * In legacy matching mode returns null without touching the identity service, and
     * findSystemUser then matches by domain and name. Otherwise it looks up the directory user by
     * credential identifier, registering a new identity when none exists and updating the stored
     * one from the directory record when it does.
     */
    private UUID registerOrUpdateIdentityUuid(IAuthenticatedUser authenticatedUser, ILdapUser ldapUser, boolean isLegacyIdentityMatchingDisabled) {
        UUID identityUuid = null;
        if(isLegacyIdentityMatchingDisabled) {
            identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(authenticatedUser, ldapUser);
            if (identityUuid == null) {
                identityUuid = m_userIdentityService.registerUserIdentity(authenticatedUser, ldapUser, Optional.empty());
            } else {
                m_userIdentityService.updateUserIdentity(authenticatedUser, identityUuid, ldapUser);
            }
        }
        return identityUuid;
    }

    /**
     * Like registerOrUpdateIdentityUuid, but keyed by identity store name and user name with
     * CredentialIdentifierType USERNAME; an existing identity is returned unchanged, and
     * externalId is used only when a new identity is registered. Any failure while registering is
     * wrapped in CannotImportUserException with CANNOT_IMPORT_USER; null is returned in legacy
     * mode.
     */
    private UUID registerIdentityUuid(IAuthenticatedUser authenticatedUser, String identityStoreName, String username, Optional<String> externalId, boolean isLegacyIdentityMatchingDisabled){
        UUID identityUuid = null;
        if (isLegacyIdentityMatchingDisabled) {
            m_logger.info("Fetching existing identity for {}.", username);
            identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(
                    authenticatedUser, identityStoreName, CredentialIdentifierType.USERNAME, username);

            if (identityUuid == null) {
                m_logger.info("Identity for record {} doesn't exist, proceeding to create one.", username);
                try {
                    identityUuid = m_userIdentityService.registerUserIdentity(authenticatedUser, identityStoreName, username, "", externalId);
                    m_logger.info("Found existing identity {} for record {}.", identityUuid, username);
                } catch (Exception e) {
                    throw new CannotImportUserException(CommonErrorCode.CANNOT_IMPORT_USER, "Failed to register user identity for " + username, e);
                }
            }
        }
        return identityUuid;
    }

    /**
     * In identity mode the lookup goes through the identity row, so a missing identity row and an
     * identity with no linked system user both give null; every processor treats null as a user
     * still to be created.
     */
    private SystemUser findSystemUser(UUID identityUuid, String domain, String username, boolean isLegacyIdentityMatchingDisabled){
        SystemUser systemUser = null;
        // find existing account
        if (isLegacyIdentityMatchingDisabled) {
            SystemUserIdentity systemUserIdentity = m_systemUserIdentityDao.findById(identityUuid);
            if (systemUserIdentity != null) {
                systemUser = systemUserIdentity.getSystemUser();
                if (systemUser != null ) {
                    m_logger.debug("Found systemUserId={} by identity={}", systemUser.getSystemUserId(), systemUserIdentity.getId());
                }
            }
            else {
                m_logger.debug("Unable to find systemUser for identityUuid={}", identityUuid);
                systemUser = null;
            }
        } else {
            // Legacy mode ignores identityUuid and looks the user up by domain and user name.
            systemUser = m_systemUserDao.findByDomainAndName(domain, username);
        }
        return systemUser;
    }

    /**
     * One implementation per auth scheme. importUser adds its outcome codes to actionResults,
     * which importUsers stores for the row; failures meant to affect only one row have to be
     * DomainExceptions, because anything else aborts the whole import.
     */
    public interface IImportFromCsvProcessor {
        void importUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, CsvUserParams csvUser, EnumSet<UserActionResultCode> actionResults);
    }

    /**
     * Holds the site role and system-admin flag for one row. Processors create one per row, fill
     * it through the constructor, resolveFromSiteSettings or setIsSystemAdminIfMatchCriteria, then
     * call the clear methods once the existing system user is known, and read the getters last;
     * the clears only act on values already set.
     */
    @VisibleForTesting
    static class UserRoleResolver {
        private final IAuthenticatedUser m_authUser;
        private final ISiteService  m_siteService;
        private final ISiteSettingsService m_siteSettingsService;

        /**
         * Mutable so the clear methods can null it after resolution; its final value is what the
         * processors pass on as the site role.
         */
        private SiteRole m_siteRole;
        /**
         * A Boolean rather than boolean: null is a third state that
         * clearIsSystemAdminIfCurrentUser skips and that processors pass on unchanged.
         */
        private Boolean m_isSystemAdmin;

        UserRoleResolver(IAuthenticatedUser authUser, ISiteService siteService, SiteRole siteRole, ISiteSettingsService siteSettingsService, Boolean isSystemAdmin) {
            m_authUser = authUser;
            m_siteService = siteService;
            m_siteSettingsService = siteSettingsService;
            m_siteRole = siteRole;
            m_isSystemAdmin = isSystemAdmin;
        }

        /**
         * Starts with no site role and isSystemAdmin false; system-user processors then overwrite
         * the flag, and resolveFromSiteSettings resets both values to null.
         */
        UserRoleResolver(IAuthenticatedUser authUser, ISiteService siteService, ISiteSettingsService siteSettingsService) {
            this(authUser, siteService, null, siteSettingsService, false);
        }

        /**
         * Used when the caller has already computed the site role, as the external processor does,
         * so only the clear step remains.
         */
        UserRoleResolver(IAuthenticatedUser authUser, ISiteService siteService, ISiteSettingsService siteSettingsService, SiteRole siteRole) {
            this(authUser, siteService, siteRole, siteSettingsService, false);
        }

        public SiteRole getSiteRole() {
        	return m_siteRole;
        }

        public Boolean isSystemAdmin() {
        	return m_isSystemAdmin;
        }

        /**
         * Resets both values, then resolves them from the row. On a multi-site server only a site
         * role is produced and isSystemAdmin stays null. On a single-site server, a calling system
         * admin whose row asks for system admin with INTERACTOR or AUTHOR and Explicit gets no
         * site role and isSystemAdmin set to systemAdminOnCreation; every other row gets a site
         * role from constructSiteRole and isSystemAdmin set to systemAdminDefault.
         */
        void resolveFromSiteSettings(CsvUserParams csvUser, SiteRole siteRoleDefault, Boolean systemAdminOnCreation, Boolean systemAdminDefault, EnumSet<UserActionResultCode> actionResults) {
            boolean multiSite = m_siteService.isMultiSite();
            boolean systemAdmin = m_authUser.isSystemAdmin();
            m_siteRole = null;
            m_isSystemAdmin = null;

            if (multiSite) {
                // On multi-site, the systemAdmin default is not applied
                m_siteRole = constructSiteRole(csvUser.getLicense(), csvUser.getPublisher(), csvUser.getAdmin(), actionResults, siteRoleDefault, null);
            } else {
                // On non-multisite, system Admins can change the systemAdmin flag
                if (ADMIN_LICENSE_LEVELS.contains(csvUser.getLicense()) &&
                        csvUser.getPublisher() == IUser.PublisherState.Explicit &&
                        csvUser.getAdmin() == IUser.AdminLevel.system &&
                        systemAdmin
                        ) {
                    // handle case when CSV file contains instruction to make the user systemAdmin and current user is
                    // also is such; create him/her as systemAdmin
                    m_siteRole = null;
                    // Callers pass true (local and AD), false (site-specific SAML) or null
                    // (third-party), so the same row can end as admin, non-admin or unspecified
                    // depending on the processor.
                    m_isSystemAdmin = systemAdminOnCreation;
                } else {
                    // A caller who is not a system admin but whose row asks for system admin lands
                    // here: constructSiteRole gives a site admin role with ADMIN_STATUS_CAPPED, if
                    // license and publisher allow an admin.
                    m_siteRole = constructSiteRole(csvUser.getLicense(), csvUser.getPublisher(), csvUser.getAdmin(), actionResults, siteRoleDefault, systemAdminDefault);
                    // Applied whatever the row says, so with systemAdminDefault false a CREATOR
                    // row yields CREATOR and isSystemAdmin false.
                    m_isSystemAdmin = systemAdminDefault;
                }


            }

        }

        /**
         * When the existing user is the caller or is already a system admin, the row's site role
         * is dropped and SITE_ROLE_IGNORED added; new users (systemUser null) and rows with no
         * resolved role are left as they are.
         */
        void clearSiteRoleIfCurrentUser(SystemUser systemUser, EnumSet<UserActionResultCode> actionResults) {

            if (systemUser == null || m_siteRole == null) {
                return;
            }

            // If user to be created/updated is systemAdministrator or User is currentUser, then we ignore params.
            if (systemUser.getSystemUserId().equals(m_authUser.getUser().getSystemUser().getSystemUserId()) ||
                    systemUser.isSystemAdmin()) {
                m_siteRole = null;
                actionResults.add(UserActionResultCode.SITE_ROLE_IGNORED);
            }
        }

        /**
         * Keeps callers from changing their own system-admin flag through the file; unlike the
         * site-role clear, it does not check whether the target is already a system admin.
         */
        void clearIsSystemAdminIfCurrentUser(SystemUser systemUser, EnumSet<UserActionResultCode> actionResults) {

            if (systemUser == null || m_isSystemAdmin == null) {
                return;
            }

            // If user to be created/updated is currentUser, then we ignore the admin parameter.
            if (systemUser.getSystemUserId().equals(m_authUser.getUser().getSystemUser().getSystemUserId())) {
                m_isSystemAdmin = null;
                actionResults.add(UserActionResultCode.ADMIN_STATUS_PARAMETER_IGNORED_PROMOTING_SELF);
            }
        }

        /**
         * Overwrites the flag unconditionally with the result of constructAdminFlag, which may be
         * null.
         */
        void setIsSystemAdminIfMatchCriteria(
                LicenseLevel license,
                IUser.PublisherState publisher,
                IUser.AdminLevel admin,
                EnumSet<UserActionResultCode> actionResults,
                Boolean systemAdminDefault) {

            m_isSystemAdmin = constructAdminFlag(license, publisher, admin, actionResults, systemAdminDefault);
        }



        /**
         * Four outcomes: admin system with INTERACTOR or AUTHOR and Explicit gives true; admin
         * system otherwise adds WRONG_PARAMS_FOR_ADMIN and gives null; no license, publisher or
         * admin gives systemAdminDefault; anything else, for example AUTHOR, Explicit, admin site,
         * adds SITE_ROLE_IGNORED and gives false, since system-user processors pass no site role
         * on.
         */
        private Boolean constructAdminFlag(LicenseLevel license,
                                       IUser.PublisherState publisher,
                                       IUser.AdminLevel admin,
                                       EnumSet<UserActionResultCode> actionResults,
                                       Boolean systemAdminDefault) {


            if (admin == IUser.AdminLevel.system) {
                if (canMakeAdmin(license, publisher)) {
                    return true;
                } else {
                    actionResults.add(UserActionResultCode.WRONG_PARAMS_FOR_ADMIN);
                    return null;
                }
            } else if (allNull(license, publisher, admin))  {
                return systemAdminDefault;
            } else {
                actionResults.add(UserActionResultCode.SITE_ROLE_IGNORED);
                return false;
            }
        }


    }

    /**
     * Imports a server-level user in the local domain through ImportSystemUserLogic; only the
     * system-admin flag is resolved, and no site role is sent.
     */
    public class SystemUserImportProcessorLocal implements IImportFromCsvProcessor  {

        final Boolean m_systemAdminDefault;
        SystemUserImportProcessorLocal(Boolean systemAdminDefault) {
            m_systemAdminDefault = systemAdminDefault;
        }

        @Override
        public void importUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, CsvUserParams csvUser, EnumSet<UserActionResultCode> actionResults) {
            UserActionParams userActionParams = constructUserActionParams(authUser, csvUser, actionResults);
            m_importSystemUserLogic.importUser(tracker, authUser, userActionParams, actionResults);
        }

        UserActionParams constructUserActionParams(
                IAuthenticatedUser authUser,
                CsvUserParams csvUser,
                EnumSet<UserActionResultCode> actionResults) {

            String domain = csvUser.getDomainName();
            // Only the local domain is accepted, compared without regard to case; any other domain
            // fails the row with DOMAIN_NOT_FOUND.
            if (!domain.equalsIgnoreCase(IDomainDao.LOCAL_DOMAIN_NAME)) {
                throw new NotFoundException(CommonErrorCode.DOMAIN_NOT_FOUND, domain);
            }
            String displayName = csvUser.getDisplayName();
            String username = csvUser.getUsername();
            String password = csvUser.getPassword();
            String email = csvUser.getEmail();

            boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();
            // Local users' identities live in the fixed store named "default"; in legacy mode the
            // UUID is null and the user is found by domain and name.
            UUID identityUuid = registerIdentityUuid(authUser, "default", username, Optional.empty(), isLegacyIdentityMatchingDisabled);
            SystemUser systemUser = findSystemUser(identityUuid, domain, username, isLegacyIdentityMatchingDisabled);

            // A new local user needs a non-empty password, and a missing display name falls back
            // to the user name; for an existing user the password column is passed on as given.
            if (systemUser == null) {
                if (password == null || password.isEmpty()) {
                    throw new InvalidParameterException(UserErrorCode.USER_CSV_MISSING_PASSWORD, "Creation of local system user when Auth is Local requires password");
                }
                if (displayName == null) {
                    displayName = csvUser.getUsername();
                }
            }

            UserRoleResolver userRole = new UserRoleResolver(authUser, m_siteService, m_siteSettingsService);
            // The order matters: the flag is computed from the row first and only then cleared if
            // the row targets the caller.
            userRole.setIsSystemAdminIfMatchCriteria(csvUser.getLicense(), csvUser.getPublisher(), csvUser.getAdmin(), actionResults, m_systemAdminDefault);
            userRole.clearIsSystemAdminIfCurrentUser(systemUser, actionResults);

            // The site role is always null for system-user imports, and the auth setting is
            // DEFAULT.
            return UserActionParams.createFromValues(
                    identityUuid,
                    username,
                    domain,
                    displayName,
                    email,
                    password,
                    null,
                    false,
                    userRole.isSystemAdmin(),
                    SiteUserAuthSetting.DEFAULT);
        }
    }

    /**
     * Like the local system processor, but the user must exist in the directory under the
     * qualified name, and the params are built from the directory record; a row's email only adds
     * SPECIFIED_EMAIL_IGNORED, and no password is used.
     */
    public class SystemUserImportProcessorAD implements IImportFromCsvProcessor {

        final Boolean m_systemAdminDefault;
        final ILanguageCode m_languageCode;

        SystemUserImportProcessorAD(Boolean systemAdminDefault, ILanguageCode languageCode) {
            m_systemAdminDefault = systemAdminDefault;
            m_languageCode = languageCode;
        }

        @Override
        public void importUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, CsvUserParams csvUser, EnumSet<UserActionResultCode> actionResults) {
            UserActionParams userActionParams = constructUserActionParams(authUser, csvUser, actionResults);
            m_importSystemUserLogic.importUser(tracker, authUser, userActionParams, actionResults);
        }

        UserActionParams constructUserActionParams(
                IAuthenticatedUser authUser,
                CsvUserParams csvUser,
                EnumSet<UserActionResultCode> actionResults) {

            // A miss fails the row with AD_USER_NOT_FOUND and a localized message that includes
            // the qualified name.
            ILdapUser ldapUser = m_ldapSearchService.findUser(csvUser.getQualifiedName());
            if (ldapUser == null) {
                throw new NotFoundException(CommonErrorCode.AD_USER_NOT_FOUND, m_localizedStrings.get("importcsvsummary.error.ad.user_not_found", m_languageCode, csvUser.getQualifiedName()));
			}

            if (csvUser.getEmail() != null) {
                actionResults.add(UserActionResultCode.SPECIFIED_EMAIL_IGNORED);
            }

            boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();
            // The identity is registered or refreshed from the directory record before the system
            // user is looked up, so findSystemUser can follow it.
            UUID identityUuid = registerOrUpdateIdentityUuid(authUser, ldapUser, isLegacyIdentityMatchingDisabled);
            SystemUser systemUser = findSystemUser(identityUuid, csvUser.getDomainName(), csvUser.getUsername(), isLegacyIdentityMatchingDisabled);


            UserRoleResolver userRole = new UserRoleResolver(authUser, m_siteService, m_siteSettingsService);
            userRole.setIsSystemAdminIfMatchCriteria(csvUser.getLicense(), csvUser.getPublisher(), csvUser.getAdmin(), actionResults, m_systemAdminDefault);
            userRole.clearIsSystemAdminIfCurrentUser(systemUser, actionResults);
            // The site-role argument is null, as for local system users.
            return m_internalUserActions.createFromLdapUser(ldapUser, identityUuid, null, false, userRole.isSystemAdmin());
        }
    }

    /**
     * Imports a local-domain user onto the caller's site. New users need a password; an existing
     * user must give the current password if a password column is filled, and on multi-site
     * servers their email and display-name columns are ignored. Roles come from
     * resolveFromSiteSettings with systemAdminOnCreation true.
     */
    public class UserImportProcessorLocal implements IImportFromCsvProcessor {

        final SiteRole m_siteRoleDefault;
        final Boolean m_systemAdminDefault;
        final ILanguageCode m_languageCode;

        UserImportProcessorLocal(SiteRole siteRoleDefault, Boolean systemAdminDefault, ILanguageCode languageCode) {
            m_siteRoleDefault = siteRoleDefault;
            m_systemAdminDefault = systemAdminDefault;
            m_languageCode = languageCode;
        }


        @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
        @Override
        public void importUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, CsvUserParams csvUser, EnumSet<UserActionResultCode> actionResults) {
            UserActionParams userActionParams = constructUserActionParams(authUser, csvUser, actionResults);

            // Same flag as in importUsersFromCsv: when false, USER and GROUP index requests are
            // dropped here and the site re-index scheduled at the end covers them.
            if (!m_app.getBool("vizportal.csv_user_mgmt.index_site_users")) {
                IPendingItemsTracker noSiteUserIndexingTracker = new NoSiteUserIndexingPendingItemsTracker(tracker);
                m_importSiteUserLogic.importUser(noSiteUserIndexingTracker, authUser, userActionParams, actionResults);
            } else {
                m_importSiteUserLogic.importUser(tracker, authUser, userActionParams, actionResults);
            }
        }

        UserActionParams constructUserActionParams(
                IAuthenticatedUser authUser,
                CsvUserParams csvUser,
                EnumSet<UserActionResultCode> actionResults) {

            String domain = csvUser.getDomainName();
            if (!domain.equalsIgnoreCase(IDomainDao.LOCAL_DOMAIN_NAME)) {
                throw new NotFoundException(CommonErrorCode.DOMAIN_NOT_FOUND, domain);
            }
            String username = csvUser.getUsername();
            String displayName = csvUser.getDisplayName();
            String password = csvUser.getPassword();
            String email = csvUser.getEmail();

            boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();
            UUID identityUuid = registerIdentityUuid(authUser, "default", username, Optional.empty(), isLegacyIdentityMatchingDisabled);
            SystemUser systemUser = findSystemUser(identityUuid, domain, username, isLegacyIdentityMatchingDisabled);

            if (systemUser == null) {
                // This is the case that the user does not exist yet and we are going to add him/her
                if (password == null || password.isEmpty()) {
                    throw new InvalidParameterException(UserErrorCode.USER_CSV_MISSING_PASSWORD, m_localizedStrings.get("importcsvsummary.error.local.password_required", m_languageCode));
                }

                if (displayName == null) {
                    displayName = csvUser.getUsername();
                }
            } else {
                // This is the case that the user exists and we are processing an upsert of his details.

                // Verify that for user update, the password is correct
                // Violation of this should throw an error with diagnostic UserErrorCode.USER_CSV_PASSWORD_MISMATCH
                if (password != null && !m_systemUserPasswordHelper.validatePassword(password, systemUser)) {
                    // Reached only when a password was given and does not validate against the
                    // stored user; rows with no password skip this check.
                    m_logger.warn("Password verification failed for system user with id=" + systemUser.getSystemUserId());
                    throw new InvalidParameterException(UserErrorCode.USER_CSV_PASSWORD_MISMATCH, m_localizedStrings.get("importcsvsummary.error.local.password_mismatch", m_languageCode));
                }
                // On multi-site servers each filled email or display name adds its ignore code and
                // is nulled, so neither is passed on in the params.
                if (m_siteService.isMultiSite()) {
                    // On Multi-Site, Update is restricted to license, publisher and admin privileges
                    if (email != null) {
                        actionResults.add(UserActionResultCode.SPECIFIED_EMAIL_IGNORED);
                        email = null;
                    }
                    if (displayName != null) {
                        actionResults.add(UserActionResultCode.SPECIFIED_DISPLAY_NAME_IGNORED);
                        displayName = null;
                    }
                }
            }

            UserRoleResolver userRole = new UserRoleResolver(authUser, m_siteService, m_siteSettingsService);
            // true here means a calling system admin's system-admin row on a single-site server
            // creates a system admin.
            userRole.resolveFromSiteSettings(csvUser, m_siteRoleDefault, true, m_systemAdminDefault, actionResults);
            // The clear runs after resolution because it only nulls a role that has already been
            // resolved.
            userRole.clearSiteRoleIfCurrentUser(systemUser, actionResults);

            return UserActionParams.createFromValues(
                    identityUuid,
                    username,
                    domain,
                    displayName,
                    email,
                    password,
                    userRole.getSiteRole(),
                    false,
                    userRole.isSystemAdmin(),
                    SiteUserAuthSetting.DEFAULT);
        }
    }

    /**
     * Site counterpart of SystemUserImportProcessorAD: the same directory lookup and identity
     * handling, with roles resolved like the local site processor and the same indexing filter.
     */
    public class UserImportProcessorAD implements IImportFromCsvProcessor {

        final SiteRole m_siteRoleDefault;
        final Boolean m_systemAdminDefault;
        final ILanguageCode m_languageCode;


        UserImportProcessorAD(SiteRole siteRoleDefault, Boolean systemAdminDefault, ILanguageCode languageCode) {
            m_siteRoleDefault = siteRoleDefault;
            m_systemAdminDefault = systemAdminDefault;
            m_languageCode = languageCode;
        }

        @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
        @Override
        public void importUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, CsvUserParams csvUser, EnumSet<UserActionResultCode> actionResults) {
            UserActionParams userActionParams = constructUserActionParams(authUser, csvUser, actionResults);

            if (!m_app.getBool("vizportal.csv_user_mgmt.index_site_users")) {
                IPendingItemsTracker noSiteUserIndexingTracker = new NoSiteUserIndexingPendingItemsTracker(tracker);
                m_importSiteUserLogic.importUser(noSiteUserIndexingTracker, authUser, userActionParams, actionResults);
            } else {
                m_importSiteUserLogic.importUser(tracker, authUser, userActionParams, actionResults);
            }
        }

        UserActionParams constructUserActionParams(
                IAuthenticatedUser authUser,
                CsvUserParams csvUser,
                EnumSet<UserActionResultCode> actionResults) {

            ILdapUser ldapUser = m_ldapSearchService.findUser(csvUser.getQualifiedName());
            if (ldapUser == null) {
                throw new NotFoundException(CommonErrorCode.AD_USER_NOT_FOUND, m_localizedStrings.get("importcsvsummary.error.ad.user_not_found", m_languageCode, csvUser.getQualifiedName()));
			}

            if (csvUser.getEmail() != null) {
                actionResults.add(UserActionResultCode.SPECIFIED_EMAIL_IGNORED);
            }

            boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();
            UUID identityUuid = registerOrUpdateIdentityUuid(authUser, ldapUser, isLegacyIdentityMatchingDisabled);
            SystemUser systemUser = findSystemUser(identityUuid, csvUser.getDomainName(), csvUser.getUsername(), isLegacyIdentityMatchingDisabled);

            UserRoleResolver userRole = new UserRoleResolver(authUser, m_siteService, m_siteSettingsService);
            userRole.resolveFromSiteSettings(csvUser, m_siteRoleDefault, true, m_systemAdminDefault, actionResults);
            userRole.clearSiteRoleIfCurrentUser(systemUser, actionResults);
            // The resolved site role and admin flag are passed to createFromLdapUser; the row's
            // email and password are not used.
            return m_internalUserActions.createFromLdapUser(ldapUser, identityUuid, userRole.getSiteRole(), false, userRole.isSystemAdmin());
        }
    }

    /**
     * Invites the row's user through the external user provider, then builds the params from the
     * returned external user rather than from the CSV columns.
     */
    public class UserImportProcessorExternal implements IImportFromCsvProcessor {

        final SiteRole m_siteRoleDefault;

        UserImportProcessorExternal(IAuthenticatedUser authUser, SiteRole siteRoleDefault) {
            m_siteRoleDefault = siteRoleDefault;
        }


        @Override
        public void importUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, CsvUserParams csvUser, EnumSet<UserActionResultCode> actionResults) {
            UserActionParams userActionParams = constructUserActionParams(authUser, csvUser, actionResults);
            m_importSiteUserLogic.importExternalUser(tracker, authUser, userActionParams, actionResults);
        }

        UserActionParams constructUserActionParams(
                IAuthenticatedUser authUser,
                CsvUserParams csvUser,
                EnumSet<UserActionResultCode> actionResults) {

            // The invite comes first; role problems found by constructSiteRole only add result
            // codes and return null, so they stop neither the invite nor the import.
            IExternalUser externalUser = m_externalUserProvider.inviteUser(authUser, csvUser.getUserIdentity().getUserName());

            // Site users only; the systemAdmin default doesn't apply here.
            SiteRole siteRole = constructSiteRole(csvUser.getLicense(), csvUser.getPublisher(), csvUser.getAdmin(), actionResults, m_siteRoleDefault, null);
            boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();
            // Register Identity Store if needed
            if(isLegacyIdentityMatchingDisabled) {
                m_logger.debug("New Identity Mode enabled on server");
                try {
                    m_userIdentityService.registerIdentityStore(authUser ,IdentityStoreType.LOCAL, externalUser.getDomain(), externalUser.getDomain());
                    m_logger.debug(String.format("Registered identity store %s", externalUser.getDomain()));
                } catch (Exception e) {
                    throw new CannotImportUserException(CommonErrorCode.CANNOT_IMPORT_USER, "Failed to register identity store " + externalUser.getDomain(), e);
                }
            }
            // Unlike the other site processors, the identity store is the external user's domain
            // rather than "default", and the external id, if any, is attached when a new identity
            // is registered.
            UUID identityUuid = registerIdentityUuid(authUser, externalUser.getDomain(), externalUser.getName(), Optional.ofNullable(externalUser.getId()), isLegacyIdentityMatchingDisabled);
            SystemUser systemUser = findSystemUser(identityUuid, externalUser.getDomain(), externalUser.getName(), isLegacyIdentityMatchingDisabled);
            // The role was computed above, so the resolver here only applies
            // clearSiteRoleIfCurrentUser.
            UserRoleResolver userRole = new UserRoleResolver(authUser, m_siteService, m_siteSettingsService, siteRole);
            userRole.clearSiteRoleIfCurrentUser(systemUser, actionResults);
            return UserActionParams.createFromExternalUser(externalUser, identityUuid, userRole.getSiteRole());
        }
    }

    /**
     * Imports a site user whose user-name column holds the email, under the domain taken from the
     * site's SAML configuration.
     */
    class UserImportProcessorThirdParty implements IImportFromCsvProcessor {
        private final ISiteSAMLConfiguration m_siteSAMLConfiguration;
        private final SiteRole m_siteRoleDefault;
        private final Boolean m_systemAdminDefault;
        private final SiteUserAuthSetting m_authSetting;


        UserImportProcessorThirdParty(IAuthenticatedUser authUser, SiteRole siteRoleDefault, Boolean systemAdminDefault, SiteUserAuthSetting authSetting) {
            // Fetched or created when the processor is built, once per import before the first
            // row; a failure here propagates from importUsersFromCsv before any row is read.
            m_siteSAMLConfiguration = m_siteSAMLConfigurationService.getOrCreateSAMLConfiguration(authUser);
            m_siteRoleDefault = siteRoleDefault;
            m_systemAdminDefault = systemAdminDefault;
            m_authSetting = authSetting;
        }


        @Override
        public void importUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, CsvUserParams csvUser, EnumSet<UserActionResultCode> actionResults) {
            UserActionParams userActionParams = constructUserActionParams(authUser, csvUser, actionResults);
            m_importSiteUserLogic.importExternalUser(tracker, authUser, userActionParams, actionResults);
        }

        @SuppressFBWarnings(
            value = {"NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE"},
            justification = "legacy code")
        UserActionParams constructUserActionParams(
                IAuthenticatedUser authUser,
                CsvUserParams csvUser,
                EnumSet<UserActionResultCode> actionResults) {

            UserRoleResolver userRole = new UserRoleResolver(authUser, m_siteService, m_siteSettingsService);
            // null for systemAdminOnCreation: a calling system admin's system-admin row on a
            // single-site server yields neither a site role nor an admin flag, and the flag is not
            // passed on on this path anyway.
            userRole.resolveFromSiteSettings(csvUser, m_siteRoleDefault, null, m_systemAdminDefault, actionResults);

            // The user name column holds the email
            String email = csvUser.getUsername();
            // Domain comes from the site's SAML configuration
            String domainName = m_siteSAMLConfiguration.getAuthenticationDomainId();
            ISite site = m_siteService.getSite(authUser);

            // The id returned for the site's LUID and this email is passed to createThirdPartyUser
            // and used as the external id when a new identity is registered.
            String authUserId = m_siteSAMLConfigurationService.getAuthUserId(site.getLuid(), email);

            boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();
            // No existing system user is looked up here, so clearSiteRoleIfCurrentUser is not
            // applied on this path.
            UUID identityUuid = registerIdentityUuid(authUser, "default", email, Optional.ofNullable(authUserId), isLegacyIdentityMatchingDisabled);

            // The email serves as the user name, paired with the SAML domain and the auth setting
            // chosen for the site.
            return UserActionParams.createThirdPartyUser(email, domainName, authUserId, identityUuid, userRole.getSiteRole(), m_authSetting);
        }
    }

    /**
     * This class wraps an existing tracker, but filters out USER and GROUP
     * indexing requests. The purpose is to prevent the indexer from undertaking
     * extra work when users and groups are being imported from CSV.
     */
    private static final class NoSiteUserIndexingPendingItemsTracker implements IPendingItemsTracker {
        final IPendingItemsTracker m_originalTracker;

        NoSiteUserIndexingPendingItemsTracker(IPendingItemsTracker tracker) {
            m_originalTracker = tracker;
        }

        @Override
        public void scheduleForIndexing(SearchIndexEntityType entityType, IPendingSearchUpdate.IndexOperation op, int siteId) {
            // USER and GROUP requests are dropped; every other entity type, and both owner-change
            // notifications below, pass to the wrapped tracker unchanged.
            switch (entityType) {
                case USER:
                case GROUP:
                    break;

                default:
                    m_originalTracker.scheduleForIndexing(entityType, op, siteId);
                    break;
            }
        }

        @Override
        public void scheduleOwnerChangeNotification(String contentType, int destinationId) {
            m_originalTracker.scheduleOwnerChangeNotification(contentType, destinationId);
        }

        @Override
        public void scheduleOwnerChangeNotification(String contentType, List<Integer> destinationIdList) {
            m_originalTracker.scheduleOwnerChangeNotification(contentType, destinationIdList);
        }

        /**
         * These lifecycle and transaction callbacks are not forwarded; the wrapped tracker's own
         * lifecycle stays with its owner, the bulk tracker that importUsers closes.
         */
        public void sendToIndexAsync() {
            // nop
        }

        public void suspend() {
            // nop
        }

        public void resume() {
            // nop
        }

        public void flush() {
            // nop
        }

        public void beforeCompletion() {
            // nop
        }

        public void afterCompletion(int i) {
            // nop
        }

        public void beforeCommit(boolean b) {
            // nop
        }

        public void afterCommit() {
            // nop
        }
    }

    /**
     * Imports a site SAML user on a locally authenticated server. Either user name or email must
     * be given; the user name falls back to the email and the display name to the user name, and
     * systemAdminOnCreation is false.
     */
    class UserImportProcessorSiteSpecificSaml implements IImportFromCsvProcessor {
        private final ISiteSAMLConfiguration m_siteSAMLConfiguration;
        private final SiteRole m_siteRoleDefault;
        private final Boolean m_systemAdminDefault;
        private final SiteUserAuthSetting m_authSetting;


        UserImportProcessorSiteSpecificSaml(IAuthenticatedUser authUser, SiteRole siteRoleDefault, Boolean systemAdminDefault, SiteUserAuthSetting authSetting) {
            m_siteRoleDefault = siteRoleDefault;
            m_systemAdminDefault = systemAdminDefault;
            // Fetched or created once when the processor is built, before any row is read.
            m_siteSAMLConfiguration = m_siteSAMLConfigurationService.getOrCreateSAMLConfiguration(authUser);
            m_authSetting = authSetting;
        }


        @Override
        public void importUser(IPendingItemsTracker tracker, IAuthenticatedUser authUser, CsvUserParams csvUser, EnumSet<UserActionResultCode> actionResults) {
            UserActionParams userActionParams = constructUserActionParams(authUser, csvUser, actionResults);
            // The only processor that uses importSAMLUserForSpecificSite.
            m_importSiteUserLogic.importSAMLUserForSpecificSite(tracker, authUser, userActionParams, actionResults);
        }

        @SuppressFBWarnings(
            value = {"NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE"},
            justification = "legacy code")
        UserActionParams constructUserActionParams(
                IAuthenticatedUser authUser,
                CsvUserParams csvUser,
                EnumSet<UserActionResultCode> actionResults) {

            UserRoleResolver userRole = new UserRoleResolver(authUser, m_siteService, m_siteSettingsService);
            // false: a calling system admin's system-admin row on a single-site server yields no
            // site role and isSystemAdmin false, and createSiteSamlUser receives no admin flag.
            userRole.resolveFromSiteSettings(csvUser, m_siteRoleDefault, false, m_systemAdminDefault, actionResults);

            String userName = csvUser.getUsername();
            String email = csvUser.getEmail();
            String displayName = csvUser.getDisplayName();

            String domainName = m_siteSAMLConfiguration.getAuthenticationDomainId();

            ISite site = m_siteService.getSite(authUser);
            // The id is keyed by the email column, not the user name, even when a user name is
            // given.
            String authUserId = m_siteSAMLConfigurationService.getAuthUserId(site.getLuid(), email);

            // Example: with the user name empty and an email given, the email becomes the user
            // name and, when the display name is empty as well, also the display name.
            if (Strings.isNullOrEmpty(userName) && Strings.isNullOrEmpty(email)) {
                throw new InvalidParameterException(UserErrorCode.USER_CSV_MISSING_USERNAME, "Site SAML user requires user name or email.");
            } else if (Strings.isNullOrEmpty(userName)) {
                userName = email;
            } if (Strings.isNullOrEmpty(displayName)){
                displayName = userName;
            }

            boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();
            // The identity is keyed by the final user name in the "default" store, with the auth
            // user id as the external id for a new identity.
            UUID identityUuid = registerIdentityUuid(authUser, "default", userName, Optional.ofNullable(authUserId), isLegacyIdentityMatchingDisabled);
            return UserActionParams.createSiteSamlUser(userName, domainName, displayName, email, identityUuid, userRole.getSiteRole(), authUserId, m_authSetting);
        }
    }
}
