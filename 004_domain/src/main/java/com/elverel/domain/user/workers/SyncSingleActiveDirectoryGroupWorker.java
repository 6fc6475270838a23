/*
 * Runs a sync of one Active Directory group into the current job's site and records the outcome as
 * a note on the job. execute passes executeBody to the instrumentation aspect and rethrows any
 * Throwable unchecked, because execute declares none. executeBody unpacks four strings from a list
 * argument and starts the sync with a progress reporter. The reporter merges each report into one
 * local result. Afterwards a summary note is added, and if any errors were reported the job fails
 * with a TableauRuntimeException. This worker does not queue through tasks and does not run on
 * suspended sites.
 */
package com.elverel.domain.user.workers;

import com.newrelic.api.agent.Trace;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.user.ActiveDirectoryGroupSyncProgressReporter;
import com.elverel.domain.user.ActiveDirectoryGroupSyncResults;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.SiteRole;
import com.elverel.instrumentation.InstrumentationAspect;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.workgroup.workers.AbstractWorker;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * TWKS worker for syncing an Active Directory group into Tableau Server. Results from
 * the sync will cause a note to be add to the work group.
 *
 */
@Component
public class SyncSingleActiveDirectoryGroupWorker extends AbstractWorker
{
    /**
     * A per-instance logger with protected access, so subclasses may replace it.
     */
    protected Logger m_logger = LoggerFactory.getLogger(SyncSingleActiveDirectoryGroupWorker.class);

    final IUserManagementService m_userManagementService;
    final IAuthorizationService m_authorizationService;

    /**
     * Set once by the static initializer and read by every execute call.
     */
    private static JoinPoint.StaticPart s_executeJoinPoint;
    /**
     * Null until the first execute caches the Instrumented annotation found by reflection.
     */
    private static Annotation s_executeAnnotation;

    static
    {
        initJoinPoints();
    }

    @Autowired
    public SyncSingleActiveDirectoryGroupWorker(IBackgroundJobService backgroundJobService,
                                                IUserManagementService userManagementService,
                                                IAuthorizationService authorizationService,
                                                IInternationalizationService i18nService)
    {
        super(backgroundJobService, i18nService);
        m_userManagementService = userManagementService;
        m_authorizationService = authorizationService;
    }

    /**
     * This is the main worker function.  It starts an active directory group sync.
     */
    @Trace(dispatcher = true, metricName = "worker.syncSingleActiveDirectoryGroup.execute")
    @Instrumented("worker.syncSingleActiveDirectoryGroup.execute")
    public void execute(Object... args)
    {
        // getDeclaredMethod and the aspect call can throw checked exceptions, which execute does
        // not declare, so everything is caught and passed through sneakyThrow.
        try
        {
            // Runs executeBody through the instrumentation aspect
            JoinPoint point = Factory.makeJP(s_executeJoinPoint, this, this, (Object) args);
            InstrumentationAspect aspect = InstrumentationAspect.aspectOf();
            Object[] closureState = new Object[3];
            closureState[0] = this;
            closureState[1] = args;
            closureState[2] = point;
            ProceedingJoinPoint proceedingPoint = new SyncSingleActiveDirectoryGroupExecuteClosure(closureState)
                .linkClosureAndJoinPoint(69648);
            Annotation annotation = s_executeAnnotation;
            if (annotation == null)
            {
                annotation = SyncSingleActiveDirectoryGroupWorker.class.getDeclaredMethod("execute", Object[].class)
                    .getAnnotation(Instrumented.class);
                s_executeAnnotation = annotation;
            }
            aspect.aroundAnnotatedMethod(proceedingPoint, (Instrumented) annotation);
        }
        catch (Throwable thrown)
        {
            // sneakyThrow always throws, so this throw is never reached; it only gives the catch
            // block a statement that ends the method.
            throw sneakyThrow(thrown);
        }
    }

    static final void executeBody(SyncSingleActiveDirectoryGroupWorker worker, Object[] args, JoinPoint point)
    {
        // args[0] must be a List of at least four Strings in this order: group name, domain name,
        // site role name and license mode. A shorter list fails here with
        // IndexOutOfBoundsException.
        List<?> argsAsList = (List<?>) args[0];
        String groupName = (String) argsAsList.get(0);
        String domainName = (String) argsAsList.get(1);
        // valueOf needs an exact SiteRole constant name, otherwise it throws
        // IllegalArgumentException before the sync starts.
        SiteRole siteRole = SiteRole.valueOf((String) argsAsList.get(2));
        GrantLicenseMode grantLicenseMode = GrantLicenseMode.fromString((String) argsAsList.get(3));
        // The site comes from the job the base class holds, not from the arguments, so execute
        // only works while a current job is set.
        int siteId = worker.m_currentJob.getSiteId();
        worker.m_logger.info("Started AD group sync: name=[" + groupName + "], domain=[" + domainName + "], siteId=["
            + siteId + "] with siteRole [" + siteRole + "]");
        IAuthenticatedUser systemProcessUser = worker.m_authorizationService.getAuthenticatedServiceProcessUser(siteId);
        // This result is local and captured by the anonymous reporter; it ends up holding what was
        // reported during the sync.
        ActiveDirectoryGroupSyncResults result = new ActiveDirectoryGroupSyncResults();
        // Collects the reported results so they can be summarized in a note afterwards
        ActiveDirectoryGroupSyncProgressReporter progressReporter = new ActiveDirectoryGroupSyncProgressReporter()
        {
            @Override
            protected void reportProgressImpl(IAuthenticatedUser authenticatedUser, ActiveDirectoryGroupSyncResults syncResults)
            {
                // Errors pile up across reports: they are moved into result and cleared from
                // syncResults, so the same map is not copied again, and a later error with the
                // same key replaces the earlier one.
                result.exceptions.putAll(syncResults.exceptions);
                syncResults.exceptions.clear();
                // The name and counts are overwritten rather than added. If reports arrive with
                // countOfUsersProcessed 10 and then 25, result keeps 25.
                result.groupName = syncResults.groupName;
                result.countOfUsersInActiveDirectoryGroup = syncResults.countOfUsersInActiveDirectoryGroup;
                result.countOfUsersProcessed = syncResults.countOfUsersProcessed;
                result.countOfUsersSkipped = syncResults.countOfUsersSkipped;
                result.countOfUsersInformationUpdated = syncResults.countOfUsersInformationUpdated;
                result.countOfUsersAddedToSite = syncResults.countOfUsersAddedToSite;
                result.countOfUsersAddedToGroup = syncResults.countOfUsersAddedToGroup;
                result.countOfUsersRemovedFromGroup = syncResults.countOfUsersRemovedFromGroup;
                result.countOfUsersUnlicensed = syncResults.countOfUsersUnlicensed;
                result.countOfUsersSiteRoleUpdated = syncResults.countOfUsersSiteRoleUpdated;
                result.countOfUsersWithInsufficientLicenses = syncResults.countOfUsersWithInsufficientLicenses;
            }
        };
        worker.m_userManagementService.syncActiveDirectoryGroup(systemProcessUser, groupName, domainName, siteRole,
            false, null, grantLicenseMode, progressReporter);
        // The note is added before the error check, so a failed sync still leaves its summary and
        // error list on the job.
        worker.addNote(worker.buildMessage(result));
        // One reported error is enough to fail the whole job after the note, even if most users
        // were processed.
        if (!result.exceptions.isEmpty())
        {
            worker.m_logger.warn("Failed AD group sync: name=[" + groupName + "], domain=[" + domainName
                + "], siteId=[" + siteId + "]");
            throw new TableauRuntimeException("There was a problem with sync group.",
                new ServerStatusInfo(new TableauErrorCode(908187598), TableauErrorSource.NeedsClassification,
                    TableauStatusCode.UNKNOWN));
        }
        worker.m_logger.info("Finished AD group sync: name=[" + groupName + "], domain=[" + domainName + "], siteId=["
            + siteId + "] with siteRole [" + siteRole + "]");
    }

    /**
     * StringBuffer collects an error section, which is empty when there are no errors;
     * String.format then puts it after the eleven summary lines.
     */
    private String buildMessage(
        ActiveDirectoryGroupSyncResults result)
    {
        StringBuffer errorMsg = new StringBuffer();
        if (!result.exceptions.isEmpty())
        {
            errorMsg.append(String.format("Errors:%n"));
            for (Map.Entry<String, DomainException> pair : result.exceptions.entrySet())
            {
                // Each error becomes one indented line, the map key and then the exception
                // message, for example "  user1: message".
                errorMsg.append(String.format("  %s: %s%n", pair.getKey(), pair.getValue().getMessage()));
            }
        }
        // %n gives the platform line separator, and the final %s appends the error section or
        // nothing. The counts are shown in a fixed order that differs from the order of the
        // fields.
        return String.format(
            "Summary of sync of group '%s':%n" +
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
                result.groupName,
                result.countOfUsersAddedToGroup,
                result.countOfUsersAddedToSite,
                result.countOfUsersWithInsufficientLicenses,
                result.countOfUsersInActiveDirectoryGroup,
                result.countOfUsersProcessed,
                result.countOfUsersSkipped,
                result.countOfUsersInformationUpdated,
                result.countOfUsersSiteRoleUpdated,
                result.countOfUsersRemovedFromGroup,
                result.countOfUsersUnlicensed,
                errorMsg.toString());
    }

    @Override
    public boolean runIfSiteSuspended(Object... args)
    {
        // Returns false, so group syncs are not run for suspended sites.
        return false;
    }

  @Override
  public void addTaskToBackgroundJobQueue(ITask task)
  {
    // Always throws, so tasks can never queue this job type through this worker.
    throw new NotImplementedException();
  }

  @Override
  public BackgroundJobType getImplementedJobType()
  {
    return BackgroundJobType.SyncActiveDirectoryGroup;
  }

    private static void initJoinPoints()
    {
        Factory factory = new Factory("SyncSingleActiveDirectoryGroupWorker.java",
            SyncSingleActiveDirectoryGroupWorker.class);
        // The exceptions argument is empty because execute declares no checked exceptions, unlike
        // the signature given in ReapSupportUserWorker.
        s_executeJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("81", "execute",
                "com.elverel.domain.user.workers.SyncSingleActiveDirectoryGroupWorker", "[Ljava.lang.Object;",
                "args", "", "void"), 79);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at runtime, so the original throwable, checked or
        // not, is thrown as it is; the RuntimeException return type is never actually returned.
        throw (T) thrown;
    }

}
