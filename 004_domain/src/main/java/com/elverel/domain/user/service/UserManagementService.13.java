package com.elverel.domain.user.service;
import com.google.common.annotations.VisibleForTesting;
import com.elverel.core.localization.ILanguageCode;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.asyncjobs.IAsyncJob;
import com.elverel.domain.asyncjobs.IAsyncWorker;
import com.elverel.domain.asyncjobs.IJobProgressHandler;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.search.IBulkIndexingPendingItemsTracker;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.DeleteUsersFromCsvResult;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.csv.common.CsvReader;
import com.elverel.domain.user.service.impl.ImportFromCsvResult;
import com.elverel.domain.user.util.ProgressAwareInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UserManagementService implements IUserManagementService
{
    private final ImportFromCsvLogic m_importFromCsvLogic;

    private final UserActionPermissionHelper m_permissionHelper;

    private final IPendingItemsTrackerFactory m_trackerFactory;

    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    private interface IDeleteFromCsvProcessor
    {
        void deleteCsvUser(IPendingItemsTracker bulkIndexer, IAuthenticatedUser authenticatingUser, UserIdentity userIdentity, String userInputId, DeleteUsersFromCsvResult result);
    }

    /**
     * Async job-worker for importing users
     */
    @VisibleForTesting
    final class ImportUsersFromCsvAsyncWorker implements IAsyncWorker
    {
        private final SiteUserAuthSetting m_authSetting;
        private final IAuthenticatedUser m_authUser;
        private final File m_csvFile;
        private final SiteRole m_siteRoleDefault;
        private final Boolean m_systemAdminDefault;
        private final ILanguageCode m_languageCode;

        @VisibleForTesting
        ImportUsersFromCsvAsyncWorker(SiteUserAuthSetting authSetting,
                                              IAuthenticatedUser authUser,
                                              File csvFile,
                                              SiteRole siteRoleDefault,
                                              Boolean systemAdminDefault,
                                              ILanguageCode languageCode)
        {
            m_authSetting = authSetting;
            m_authUser = authUser;
            m_csvFile = csvFile;
            m_siteRoleDefault = siteRoleDefault;
            m_systemAdminDefault = systemAdminDefault;
            m_languageCode = languageCode;
        }

        @Override
        public IAsyncJob.Type getType()
        {
            return IAsyncJob.Type.IMPORT_USERS;
        }

        @Override
        public void execute(IJobProgressHandler jobProgress) throws Exception
        {
            // Created outside the try so the finally block can always report it, including when
            // setup or validation fails.
            final ImportFromCsvResult importResult = new ImportFromCsvResult();
            // The tracker is closed by try-with-resources before the catch blocks and the finally
            // block run, so results are handled after it has been closed.
            try (IBulkIndexingPendingItemsTracker bulkIndexer = m_trackerFactory.getBulkIndexingPendingItemsTracker())
            {
                // Checked inside the try so a DomainException from it becomes a recorded row-0
                // error and still reaches the results handler.
                m_permissionHelper.verifyCanManageSiteUsers(m_authUser, "import users to site from CSV file");

                // BOMInputStream strips a leading byte-order mark so it does not end up in the
                // first header name. Progress is measured in bytes against the file length.
                ProgressAwareInputStream progressAwareInputStream = new ProgressAwareInputStream(new BOMInputStream(new FileInputStream(m_csvFile)),
                        jobProgress, m_csvFile.length());

                InputStreamReader csvReader = new InputStreamReader(progressAwareInputStream, "UTF-8");

                // Make sure file is correct and valid
                if (!isValidCsvFile(jobProgress, m_csvFile, importResult, m_languageCode))
                {
                    // Returning here still runs the finally block, so validation errors are
                    // reported.
                    return;
                }

                final char recordDelimiter = ',';
                final char escapeChar = '"';
                try (CsvReader csv = new CsvReader(csvReader, recordDelimiter, escapeChar, '\0'))
                {
                    m_logger.info(String.format("Importing users from csv file (Site Role: %s, Sys Admin: %s)", m_siteRoleDefault, m_systemAdminDefault));
                    m_importFromCsvLogic.importUsersFromCsv(bulkIndexer, m_authUser, csv.iterator(), m_authSetting, importResult, m_siteRoleDefault, m_systemAdminDefault, m_languageCode);
                }
            }
            catch (DomainException e)
            {
                // Domain failures keep their own exception and are recorded against row 0.
                importResult.addError(0, "unknown", e);
            }
            catch (Exception e)
            {
                // Any other failure is recorded against row -1 with a generic server error, so its
                // message never reaches the import result.
                importResult.addError(-1, "unknown", new InternalServerErrorException());
            }
            finally
            {
                // Runs on success, early return and every caught exception alike.
                handleImportCsvResults(jobProgress, m_csvFile, importResult, m_languageCode);
            }

        }

    }

}
