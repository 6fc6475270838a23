package com.elverel.domain.user;

import com.elverel.domain.asyncjobs.IJobProgressHandler;
import com.elverel.domain.exceptions.DomainException;

import java.util.Map;

public abstract class ActiveDirectoryGroupSyncProgressReporter
{
    /**
     * Minimum gap between unforced reports. Subclasses can change it because it is protected.
     */
    protected long m_updateIntervalMillis = 1000;
    /**
     * Set at construction, so the first unforced report waits a full interval instead of firing at
     * once.
     */
    private long m_start = System.currentTimeMillis();

    /**
     * Report progress on import/sync.
     *
     * Child classes should implement the
     * <code>protected abstract void reportProgressImpl()</code>
     * method instead of overriding this one.
     *
     * @param user the user requesting the AD sync/import
     * @param syncResults ActiveDirectoryGroupSyncResults for this AD sync/import
     * @param forceUpdate if true, the state is always written,
     * and if false, the state is written
     * every m_updateIntervalMillis milliseconds.
     */
    public final void reportProgress(IAuthenticatedUser user,
                                     ActiveDirectoryGroupSyncResults syncResults,
                                     boolean forceUpdate)
    {
        final long now = System.currentTimeMillis();
        // The comparison is strict: with the default 1000 ms, a call exactly 1000 ms after the
        // last report is skipped, while one at 1001 ms is written. Forced reports also restart the
        // interval.
        if (forceUpdate || now - m_start > m_updateIntervalMillis)
        {
            reportProgressImpl(user, syncResults);
            // Updated only after the report runs, so if reportProgressImpl throws, the next call
            // tries again instead of waiting another interval.
            m_start = now;
        }
    }

    /**
     * Format the progress when it is reported, note and status.
     *
     * @param user the user requesting the AD sync/import
     * @param syncResults ActiveDirectoryGroupSyncResults for this AD sync/import
     */
    protected abstract void reportProgressImpl(
            IAuthenticatedUser user,
            ActiveDirectoryGroupSyncResults syncResults);

    /**
     * Set the progress note.
     *
     * @param toImport true if importing, false if sync'ing
     * @param syncResults ActiveDirectoryGroupSyncResults for this AD sync/import
     * @param jobProgress IJobProgressHandler for this AD sync/import
     */
    protected void setProgressNote(boolean toImport,
                                   ActiveDirectoryGroupSyncResults syncResults,
                                   IJobProgressHandler jobProgress)
    {
        // Stays empty when there are no exceptions, which leaves the trailing %s in the notes
        // blank.
        final StringBuffer errorMsg = new StringBuffer();
        if (!syncResults.exceptions.isEmpty())
        {
            errorMsg.append(String.format("Errors:%n"));
            for (Map.Entry<String, DomainException> entry : syncResults.exceptions.entrySet())
            {
                // One indented line per entry, giving the key and then the exception message. A
                // null message prints as "null", and %n is the platform line separator.
                errorMsg.append(String.format("  %s: %s%n",
                                              entry.getKey(),
                                              entry.getValue().getMessage()));
            }
        }

        // Each placeholder pairs by position with the argument list below, so adding a line means
        // adding its label and its value at the same position.
        jobProgress.setNotes(
                "Summary of %s of group '%s':%n" +
                "Users added to group: %d%n" +
                "Users added to site: %d%n" +
                "Users with insufficient licenses: %d%n" +
                "Users in Active Directory group: %d%n" +
                "Users processed: %d%n" +
                "Users skipped: %d%n" +
                "Users with information updated: %d%n" +
                "Users with site role updated: %d%n" +
                "Users removed from group: %d%n" +
                "Users unlicensed: %d%n" +
                "%s",
                toImport ? "import" : "sync",
                syncResults.groupName,
                syncResults.countOfUsersAddedToGroup,
                syncResults.countOfUsersAddedToSite,
                syncResults.countOfUsersWithInsufficientLicenses,
                syncResults.countOfUsersInActiveDirectoryGroup,
                syncResults.countOfUsersProcessed,
                syncResults.countOfUsersSkipped,
                syncResults.countOfUsersInformationUpdated,
                syncResults.countOfUsersSiteRoleUpdated,
                syncResults.countOfUsersRemovedFromGroup,
                syncResults.countOfUsersUnlicensed,
                errorMsg.toString());
    }
}
