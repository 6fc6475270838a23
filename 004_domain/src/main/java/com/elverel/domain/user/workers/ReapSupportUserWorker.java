/*
 * Removes support-role users older than a configured number of days, but only on SaaS servers.
 * addTaskToBackgroundJobQueue checks the saas.enabled and saas.supportUserMaxAgeInDays settings
 * and then queues the ReapSupportUser job. When the job runs, execute passes executeBody to the
 * instrumentation aspect. executeBody reads both settings again, finds the old users across sites,
 * and deletes each one within its own site. The static join point is built once when the class
 * loads, and the Instrumented annotation is looked up on the first execute and then cached.
 */
package com.elverel.domain.user.workers;

import com.newrelic.api.agent.Trace;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.instrumentation.InstrumentationAspect;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.workgroup.workers.AbstractWorker;

import java.lang.annotation.Annotation;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReapSupportUserWorker extends AbstractWorker
{

    /**
     * Built from getClass(), so a subclass would log under its own name.
     */
    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    private final IUserService m_userService;
    private final IUserManagementService m_userManagementService;
    private final IAuthorizationService m_authorizationService;
    private final IAppConfig m_app;
    private final ISingleSiteQueryHandler m_singleSiteQueryHandler;

    /**
     * Built once by the static initializer and shared by every execute call; execute depends on it
     * being set before any call.
     */
    private static JoinPoint.StaticPart s_executeJoinPoint;
    /**
     * Null until the first execute. After the reflective lookup it holds the Instrumented
     * annotation of execute, so later calls skip the reflection.
     */
    private static Annotation s_executeAnnotation;

    static
    {
        initJoinPoints();
    }

    @Autowired
    public ReapSupportUserWorker(IBackgroundJobService backgroundJobService, IInternationalizationService i18nService,
        IUserService userService,
        IUserManagementService userManagementService, IAuthorizationService authorizationService,
        IAppConfig app,
        ISingleSiteQueryHandler singleSiteQueryHandler)
    {
        super(backgroundJobService, i18nService);
        m_userService = userService;
        m_userManagementService = userManagementService;
        m_authorizationService = authorizationService;
        m_app = app;
        m_singleSiteQueryHandler = singleSiteQueryHandler;
    }

    @Instrumented("worker.reapSupportUser.execute")
    @Trace(dispatcher = true, metricName = "worker.reapSupportUser.execute")
    @Override
    public void execute(Object... args) throws Exception
    {
        // Runs executeBody through the instrumentation aspect
        JoinPoint point = Factory.makeJP(s_executeJoinPoint, this, this, (Object) args);
        InstrumentationAspect aspect = InstrumentationAspect.aspectOf();
        // The slots follow executeBody's parameter order: the worker, the varargs array, then the
        // join point.
        Object[] closureState = new Object[3];
        closureState[0] = this;
        closureState[1] = args;
        closureState[2] = point;
        ProceedingJoinPoint proceedingPoint = new ReapSupportUserExecuteClosure(closureState).linkClosureAndJoinPoint(69648);
        Annotation annotation = s_executeAnnotation;
        // A race between two first calls only repeats the lookup and stores the same annotation
        // again.
        if (annotation == null)
        {
            annotation = ReapSupportUserWorker.class.getDeclaredMethod("execute", Object[].class)
                .getAnnotation(Instrumented.class);
            s_executeAnnotation = annotation;
        }
        aspect.aroundAnnotatedMethod(proceedingPoint, (Instrumented) annotation);
    }

    static final void executeBody(ReapSupportUserWorker worker, Object[] args, JoinPoint point)
    {

        // Both settings are read again when the job runs, because queueing and running are
        // separate steps and the values may change in between.
        if (!worker.m_app.getBool("saas.enabled"))
        {
            worker.m_logger.info("Server is not saas, so skipping ReapSupportUserWorker");
            return;
        }

        int maxAge = worker.m_app.getInt("saas.supportUserMaxAgeInDays");
        // Zero or a negative value turns the reaping off. With 0 the method logs and returns; with
        // 30, users older than 30 days are selected.
        if (maxAge <= 0)
        {
            worker.m_logger.info("No max age set for Support Users, so skipping ReapSupportUserWorker");
            return;
        }
        worker.m_logger.info(String.format("Removing SupportUsers with age older than %s day(s)", maxAge));

        // This user is obtained without a site id, so the query by role and age is made with it
        // rather than with a single site's user; the query runs through
        // CheckedExceptionHandler.wrapUserVisibilityException.
        IAuthenticatedUser serviceProcessUser = worker.m_authorizationService.getAuthenticatedServiceProcessUser();
        List<IUser> oldSupportUsers =
            CheckedExceptionHandler.wrapUserVisibilityException(() -> worker.m_userService.getSiteUsersByRoleAndAge(serviceProcessUser, SiteRole.SUPPORT_USER, maxAge));
        // If the list is empty, nothing is deleted and only the start message is logged.
        for (IUser oldUser : oldSupportUsers)
        {
            worker.m_logger.info(String.format("Deleting old support user '%s'", oldUser.getEmail()));

            // Each deletion gets a service process user for the old user's own site and runs
            // inside makeSingleSiteQuery for that site id, so users on different sites are deleted
            // in their own site scope.
            IAuthenticatedUser user = worker.m_authorizationService.getAuthenticatedServiceProcessUser(oldUser.getSiteId());
            worker.m_singleSiteQueryHandler.makeSingleSiteQuery(oldUser.getSiteId(), () -> worker.m_userManagementService.deleteUser(user, oldUser.getId()));
        }
    }

    @Override
    public boolean runIfSiteSuspended(Object... args)
    {
        // Returns true, so support users are also reaped on suspended sites.
        return true;
    }

    @Override
    public BackgroundJobType getImplementedJobType()
    {
        return BackgroundJobType.ReapSupportUser;
    }

    @Override
    public void addTaskToBackgroundJobQueue(ITask task)
    {
        // This assert is checked only when the JVM has assertions enabled; otherwise any task type
        // gets through.
        assert (task.getType() == ITask.TaskType.ReapSupportUserTask);
        if (!m_app.getBool("saas.enabled"))
        {
            m_logger.info("Server is not saas, so skipping ReapSupportUserWorker");
            return;
        }

        if (m_app.getInt("saas.supportUserMaxAgeInDays") <= 0)
        {
            m_logger.info("No max age set for Support Users, so skipping ReapSupportUserWorker");
            return;
        }


        // Only the job type is queued; the task itself is not passed on.
        m_backgroundJobService.queueJob(BackgroundJobType.ReapSupportUser);
    }

    private static void initJoinPoints()
    {
        Factory factory = new Factory("ReapSupportUserWorker.java", ReapSupportUserWorker.class);
        // Describes execute's signature, including its declared java.lang.Exception, for the join
        // points that execute creates.
        s_executeJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("81", "execute", "com.elverel.domain.user.workers.ReapSupportUserWorker",
                "[Ljava.lang.Object;", "args", "java.lang.Exception", "void"), 68);
    }

}
