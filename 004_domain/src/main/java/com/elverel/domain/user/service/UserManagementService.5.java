package com.elverel.domain.user.service;

import com.google.common.collect.Sets;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.auditing.events.AuditHistoryEventWrapper;
import com.elverel.core.localization.ILanguageCode;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.asyncjobs.IAsyncJob;
import com.elverel.domain.asyncjobs.IAsyncJobService;
import com.elverel.domain.asyncjobs.IAsyncWorker;
import com.elverel.domain.asyncjobs.IJobProgressHandler;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.search.IBulkIndexingPendingItemsTracker;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.DeleteUsersFromCsvResult;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserOperationResult;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.auditevent.UserChangeAuditEventData;
import com.elverel.domain.user.auditevent.UserChangeAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.csv.common.CsvReader;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.service.impl.ImportFromCsvResult;
import com.elverel.domain.user.util.ProgressAwareInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserManagementService implements IUserManagementService
{
    private final IAppConfig m_app;
    private final IUserIdentityConfiguration m_userIdentityConfiguration;
    private final IUserDao m_userDao;
    private final ISystemUserService m_systemUserService;
    private final IUserService m_userService;
    private final IUserIdentityService m_userIdentityService;
    private final DeleteUserLogic m_deleteUserLogic;
    private final ImportFromCsvLogic m_importFromCsvLogic;
    private final UserActionPermissionHelper m_permissionHelper;
    private final IAsyncJobService m_asyncJobService;
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    private final UserChangeAuditEventHelpers m_userChangeAuditEventHelpers;
    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    /**
     * Per-row delete strategy. An implementation records its outcome in the passed result and does
     * not return it.
     */
    private interface IDeleteFromCsvProcessor
    {
        void deleteCsvUser(IPendingItemsTracker pendingItemsTracker,
                           IAuthenticatedUser authenticatedUser,
                           UserIdentity csvUser,
                           String rawCsvUserName,
                           DeleteUsersFromCsvResult deleteUsersFromCsvResult);
    }

    public DeleteUsersFromCsvResult deleteUsersFromCsv(IAuthenticatedUser authenticatedUser, File csvFile) throws Exception
    {
        // The permission check runs before the file is opened, so a caller without rights never
        // has the CSV read.
        m_permissionHelper.verifyCanManageSiteUsers(authenticatedUser, "delete csv site users");
        return deleteUsersFromCsvImpl(authenticatedUser, csvFile, getUserDeleteProcessor(), null);
    }

    public DeleteUsersFromCsvResult deleteSystemUsersFromCsv(IAuthenticatedUser authenticatedUser, File csvFile) throws Exception
    {
        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "delete csv system users");

        // The system-user delete runs inside a cross-site query, because a system user's
        // memberships can span sites. Without the privilege the handler throws with this message.
        return m_crossSiteQueryHandler.makeCrossSiteQueryThrowsException("Deleting system users requires cross-site privileges",
                                                                         () -> deleteUsersFromCsvImpl(authenticatedUser, csvFile, getSystemUserDeleteProcessor(), null));
    }


    /**
     * Shared CSV delete loop. Only the first column of each row is read as a user name, and the
     * processor records each row's outcome in the result. Any exception other than DomainException
     * aborts the whole run.
     */
    private DeleteUsersFromCsvResult deleteUsersFromCsvImpl(IAuthenticatedUser authenticatedUser,
                                                            File csvFile,
                                                            IDeleteFromCsvProcessor deleteUserProcessor,
                                                            InputStreamReader streamReader) throws Exception
    {
        // The tracker is closed only after every row and every site queued above, so all pending
        // index work goes through one tracker.
        try (IBulkIndexingPendingItemsTracker tracker = m_trackerFactory.getBulkIndexingPendingItemsTracker())
        {
            DeleteUsersFromCsvResult deleteResult = new DeleteUsersFromCsvResult();
            Set<String> processedUsers = Sets.newHashSet();

            // The synchronous callers pass no reader and the file is opened here. The async job
            // passes its own progress-tracking reader instead.
            if (streamReader == null)
            {
            	// BOMInputStream drops a leading byte order mark. Without it the first user name
            	// would start with the mark and would not match any user.
            	streamReader =  new InputStreamReader(new BOMInputStream(new FileInputStream(csvFile)), "UTF-8");
            }

            try (CsvReader csvReader = new CsvReader(streamReader,',','"','\0'))
            {
                for (String[] csvLine : csvReader)
                {
                    // Blank rows and rows with an empty first cell are counted as skipped and
                    // never reach the processor.
                    if (csvLine.length == 0)
                    {
                        deleteResult.skippedLineCount++;
                        continue;
                    }

                    String rawCsvUsername = csvLine[0].trim();
                    if (rawCsvUsername.isEmpty())
                    {
                        deleteResult.skippedLineCount++;
                        continue;
                    }

                    UserIdentity csvUser = m_userService.resolveUserIdentity(authenticatedUser, rawCsvUsername);
                    // Duplicates are matched on the exact trimmed text, so "Alice" and "alice"
                    // both count as processed. A repeat counts as skipped, not processed, so each
                    // name is deleted at most once.
                    if(!processedUsers.contains(rawCsvUsername))
                    {
                        deleteResult.processedLineCount++;
                        processedUsers.add(rawCsvUsername);
                    }
                    else
                    {
                        deleteResult.skippedLineCount ++;
                        continue;
                    }

                    // A DomainException is logged and the user is listed in errorUsers, and the
                    // loop continues with the next row.
                    try
                    {
                        deleteUserProcessor.deleteCsvUser(tracker, authenticatedUser, csvUser, rawCsvUsername, deleteResult);
                    }
                    catch (DomainException exc)
                    {
                        // Don't let a single delete error blow up the entire run.
                        m_logger.error("Unexpectedly couldn't delete user: " + rawCsvUsername, exc);
                        deleteResult.errorUsers.add(rawCsvUsername);
                    }
                }
                // With the flag off, the processors collect affectedSites and each site is queued
                // for indexing once, after all rows. With it on, the flag goes to the delete logic
                // and affectedSites stays empty.
                boolean indexsiteusers = m_app.getBool("vizportal.csv_user_mgmt.index_site_users");
                if ( !indexsiteusers )
          	  	{
                for(Integer siteID : deleteResult.affectedSites)
                {
                    addSiteForIndexing(tracker, siteID);
              }
          	  	}
            }
            // affectedSites only drives the indexing above, so it is emptied before the result
            // goes back to callers.
            deleteResult.affectedSites.clear();
            return deleteResult;
        }
    }

    public int deleteUsersFromCsvAsync(IAuthenticatedUser authenticatedUser, File csvFile, ILanguageCode localeUserPreference) throws Exception
    {

    	return m_asyncJobService.start(authenticatedUser,
        new IAsyncWorker()
        {
                        @Override
                        public void execute(IJobProgressHandler jobProgress) throws Exception {
                                // The permission check runs when the worker executes, not when the
                                // job is queued.
                                m_permissionHelper.verifyCanCreateUnassociatedSystemUsers(authenticatedUser);

                                // Given the file length, the wrapped stream can report read
                                // progress against the whole file to the job.
                                ProgressAwareInputStream inputStream = new ProgressAwareInputStream(
                                        new BOMInputStream(new FileInputStream(csvFile)), jobProgress, csvFile.length());
                                InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
                                // The result object here is only needed for the check and is
                                // thrown away. On an invalid file the job returns with no notes
                                // and the CSV file is not deleted.
                                if(!isValidCsvFile(jobProgress, csvFile, new ImportFromCsvResult(), localeUserPreference))
                                {
                                        return;
                                }
                                DeleteUsersFromCsvResult deleteUsersFromCsvResult = deleteUsersFromCsvImpl(authenticatedUser, csvFile, getUserDeleteProcessor(), streamReader);

                                jobProgress.setNotes(getHumanReadableCSVDeleteSummary(deleteUsersFromCsvResult));
                                // The upload is removed only after a run that did not throw. If
                                // the run throws, the file stays on disk.
                                csvFile.delete();
                        }

                        @Override
                        public IAsyncJob.Type getType() {
                                return  IAsyncJob.Type.DELETE_USERS;
                        }
               });

    }


    private IDeleteFromCsvProcessor getSystemUserDeleteProcessor()
    {
        return (IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser, UserIdentity csvUser, String rawCsvUserName, DeleteUsersFromCsvResult deleteUsersFromCsvResult) -> {

            // A user that cannot be found or seen comes back as null and is reported as unknown,
            // not as an error.
            ISystemUser systemUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> m_systemUserService.findSystemUserByDomainAndName(authenticatedUser, csvUser.getDomain(), csvUser.getUserName()));

            boolean indexsiteusers = m_app.getBool("vizportal.csv_user_mgmt.index_site_users");

            if (systemUser == null)
            {
                deleteUsersFromCsvResult.unknownUsers.add(rawCsvUserName);
            }
            else
            {
                EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                if (!indexsiteusers)
                {
                    // Sites are gathered before the delete runs, so the membership lookup sees the
                    // user's sites as they were before removal.
                    deleteUsersFromCsvResult.affectedSites.addAll(m_userService.getSitesWithMembershipForSystemUser(systemUser.getSystemUserId()));
                }
                UserChangeAuditEventDataBuilder auditEventDataBuilder = new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
                auditEventDataBuilder.withUserId(systemUser.getId());
                AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authenticatedUser, auditEventDataBuilder, m_userChangeAuditEventHelpers);
                wrapper.audit(() -> { m_deleteUserLogic.deleteSystemUser(pendingItemsTracker, authenticatedUser, systemUser.getSystemUserId(), actionResults, indexsiteusers); return null; });

                // Any outcome other than deleted or blocked by the All Users group being LUL is
                // reported as a content-owning user.
                if (actionResults.contains(UserActionResultCode.SYSTEM_USER_DELETED))
                {
                    deleteUsersFromCsvResult.deletedUsers++;
                }
                else if (actionResults.contains(UserActionResultCode.USER_NOT_DELETED_AS_ALL_USERS_GROUP_IS_LUL))
                {
                    deleteUsersFromCsvResult.contentOwningUsersWithAllUsersSetToLUL.add(rawCsvUserName);
                }
                else
                {
                    deleteUsersFromCsvResult.contentOwningUsers.add(rawCsvUserName);
                }
            }
        };
    }

    private IDeleteFromCsvProcessor getUserDeleteProcessor()
    {
        return (IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser, UserIdentity csvUser, String rawCsvUserName, DeleteUsersFromCsvResult deleteUsersFromCsvResult) -> {

            List<User> users;
             // With external site lookup, the raw CSV text is matched by name within the site and
             // may return several users. Otherwise name and domain resolve to at most one user in
             // the actor's site.
             if(m_authenticationConfigService.isSiteLookupExternal())
             {
                users = m_userDao.findBySiteIdAndNames(authenticatedUser.getSiteId(), Arrays.asList(rawCsvUserName));
             }
             else
             {
                User user = m_userDao.findByNameAndDomain(csvUser.getUserName(), csvUser.getDomain(), authenticatedUser.getSiteId());
                users = user != null ? Arrays.asList(user) : Collections.emptyList();
             }

            boolean indexsiteusers = m_app.getBool("vizportal.csv_user_mgmt.index_site_users");

            if (users.isEmpty())
            {
                deleteUsersFromCsvResult.unknownUsers.add(rawCsvUserName);
            }
            else
            {
                // Each matched user is deleted and classified on its own, so one CSV name can add
                // to more than one count or list.
                for (User user : users)
                {
                    EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                    if (!indexsiteusers)
                    {
                        // This takes every site the underlying system user belongs to, not only
                        // the actor's site.
                        deleteUsersFromCsvResult.affectedSites.addAll(m_userService.getSitesWithMembershipForSystemUser(user.getSystemUser().getSystemUserId()));
                    }

                    UserChangeAuditEventDataBuilder auditEventDataBuilder = new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
                    auditEventDataBuilder.withUserId(user.getId());
                    // The site role is captured before deletion so the audit event still carries
                    // it.
                    auditEventDataBuilder.withSiteRole(user.getSiteRole().getStrIdentifier());
                    AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authenticatedUser, auditEventDataBuilder, m_userChangeAuditEventHelpers);
                    wrapper.audit(() -> { m_deleteUserLogic.deleteUser(pendingItemsTracker, authenticatedUser, user.getId(), actionResults,indexsiteusers);return null; });

                    if (actionResults.contains(UserActionResultCode.SITE_USER_DELETED))
                    {
                        deleteUsersFromCsvResult.deletedUsers++;
                    }
                    else if (actionResults.contains(UserActionResultCode.USER_NOT_DELETED_AS_ALL_USERS_GROUP_IS_LUL))
                    {
                        deleteUsersFromCsvResult.contentOwningUsersWithAllUsersSetToLUL.add(rawCsvUserName);
                    }
                    else
                    {
                        deleteUsersFromCsvResult.contentOwningUsers.add(rawCsvUserName);
                    }
                }
            }
        };
    }


    /**
     * Propagation.NEVER: when called through the Spring proxy, this fails if a transaction is
     * already active.
     */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.NEVER)
    void addSiteForIndexing(IPendingItemsTracker tracker, int siteID)
    {
        tracker.addSiteToIndex(siteID);
    }

    public int importSystemUsersFromCsv(final IAuthenticatedUser authenticatedUser,
                                        final File csvFile,
                                        final Boolean  systemAdminDefault,
                                        final ILanguageCode localeUserPreference)
    {
        return m_asyncJobService.start(authenticatedUser,
                                       new IAsyncWorker()
                                       {
                                           @Override
                                           public IAsyncJob.Type getType()
                                           {
                                               return IAsyncJob.Type.IMPORT_SERVER_USERS;
                                           }

                                           @Override
                                           public void execute(IJobProgressHandler jobProgress) throws Exception
                                           {
                                               m_permissionHelper.verifyCanCreateUnassociatedSystemUsers(authenticatedUser);

                                               ProgressAwareInputStream inputStream = new ProgressAwareInputStream(
                                                       new BOMInputStream(new FileInputStream(csvFile)), jobProgress, csvFile.length());
                                               InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");

                                               ImportFromCsvResult importResult = new ImportFromCsvResult();
                                               // An invalid file still goes through result
                                               // handling, so the job reports why nothing was
                                               // imported.
                                               if(!isValidCsvFile(jobProgress, csvFile, importResult, localeUserPreference))
                                               {
                                                   handleImportCsvResults(jobProgress, csvFile, importResult, localeUserPreference);
                                                   return;
                                               }

                                               try (CsvReader csvReader = new CsvReader(streamReader, ',','"','\0'))
                                               {
                                                   m_importFromCsvLogic.importSystemUsersFromCsv(authenticatedUser, csvReader.iterator(), importResult, systemAdminDefault, localeUserPreference);
                                               }
                                               finally
                                               {
                                                   // The finally block lets the job record partial
                                                   // results even if the import throws partway through
                                                   // the rows.
                                                   handleImportCsvResults(jobProgress, csvFile, importResult, localeUserPreference);
                                               }
                                           }
                                       });
    }

    /**
     * rollbackFor Exception also rolls back on checked exceptions, which Spring's default does
     * not. The identity registration and the user import commit or fail together.
     */
    @Transactional( rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED )
    public IUser importInitialUserFromActiveDirectory(IAuthenticatedUser serviceProcessUser, final String possiblyQualifiedUsername)
    {
        return wrapCheckedException(() -> {
            // If the directory has no such user, the error becomes a session initialization
            // exception rather than a not-found error.
            ILdapUser ldapUser = wrapObjectNotFoundException(e -> buildSessionInitializationException(e),
                    (unused)  -> ServiceUserOperation.importInitialUserFromActiveDirectory(possiblyQualifiedUsername, serviceProcessUser));

            // The identity UUID is settled before the import, because the import needs it. It is
            // null when legacy identity matching is enabled.
            UUID identityUuid = registerOrUpdateIdentityUuid(serviceProcessUser, ldapUser);

            return importInitialUserFromActiveDirectoryInternal(serviceProcessUser, ldapUser, identityUuid);
        });
    }

    @Transactional( rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED )
    private IUser importInitialUserFromActiveDirectoryInternal(IAuthenticatedUser serviceProcessUser,  final ILdapUser ldapUser, final UUID identityUuid)
    {
        return wrapDatabaseAndSaveObjectExceptions(() -> m_importFromCsvLogic.importOrUpdateRealLDAPUserAsSystemAdmin(serviceProcessUser, ldapUser, identityUuid));
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public IUserOperationResult addUserToSite(IAuthenticatedUser authenticatedUser, final String possiblyQualifiedUsername, final SiteRole siteRole)
    {
        return wrapCheckedException(() -> m_importFromCsvLogic.importOrUpdateRealLDAPUser(authenticatedUser, possiblyQualifiedUsername, siteRole ));
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void ensureExplicitMemberOfDefaultSite(IAuthenticatedUser authenticatedUser)
    {
        wrapCheckedException(() -> m_userService.ensureExplicitMemberOfDefaultSite(authenticatedUser) );
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void ensureSystemAdminsHaveSiteMembership(IAuthenticatedUser authenticatedUser)
    {
        wrapCheckedException(() -> m_importFromCsvLogic.ensureSystemAdminsHaveSiteMembership(authenticatedUser));
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED )
    public UserActionResultCode updateSystemUserAdminStatus(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId, boolean makeSystemAdmin)
    {
        return wrapCheckedException(() -> UserHelpers.updateSystemUserAdminStatus(authenticatedUser,
                                                                                 m_systemUserService,
                                                                                 systemUserId,
                                                                                 makeSystemAdmin,
                                                                                 "make system administrator",
                                                                                 true, m_userChangeAuditEventHelpers));
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED )
    public UserActionResultCode updateUserAdminStatus(IAuthenticatedUser authenticatedUser, int userId, boolean makeSiteAdmin)
    {
        return wrapCheckedException(() -> UserHelpers.updateUserAdminStatus(authenticatedUser,
                                                                            m_userService,
                                                                            userId,
                                                                            makeSiteAdmin,
                                                                            "make site administrator",
                                                                            true,
                                                                            m_userChangeAuditEventHelpers));
    }

    /**
     * Returns null unless legacy identity matching is disabled. Otherwise it finds the identity
     * for the LDAP credential, refreshes it from the current LDAP data, or registers a new one.
     */
    private UUID registerOrUpdateIdentityUuid(IAuthenticatedUser authenticatedUser, ILdapUser ldapUser)
    {
        UUID identityUuid = null;

        if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled())
        {
            identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(authenticatedUser, ldapUser);

            if (null == identityUuid)
            {
                identityUuid = m_userIdentityService.registerUserIdentity(authenticatedUser, ldapUser, Optional.empty());
            }
            else
            {
                m_userIdentityService.updateUserIdentity(authenticatedUser, identityUuid, ldapUser);
            }
        }

        return identityUuid;
    }
}
