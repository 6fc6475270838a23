/*
 * Starts the whole program once for this class with two features switched on through system
 * properties, then drives its job machinery end to end and checks the database rows the jobs leave
 * behind. Scheduled workers get a task through a proxy, and the test polls background_jobs for the
 * new row. Async jobs are started through the job service, and their async_jobs row is polled in
 * the same way. Every test shares the context and JdbcTemplate built in start, and stop closes the
 * context and removes the properties again.
 */
package com.elverel.jobs;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.elverel.DomainApplication;
import com.elverel.domain.asyncjobs.IAsyncJob;
import com.elverel.domain.asyncjobs.IAsyncJobService;
import com.elverel.domain.asyncjobs.IAsyncWorker;
import com.elverel.domain.asyncjobs.IJobProgressHandler;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.licensing.workers.DailyOnPremServerTelemetryWorker;
import com.elverel.domain.licensing.workers.DesktopReportingWorker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.model.workgroup.workers.AbstractWorker;

/**
 * Jobs queued through the started program run on its job threads; their result is recorded.
 */
class BackgroundJobsTest
{
    /**
     * These keys are set before the context starts and cleared in stop, so later test classes in
     * the same JVM do not inherit them.
     */
    private static final Map<String, String> SETTINGS = Map.of("features.DesktopReporting", "true", "features.ServerAdoptionTelemetryV2", "true");
    private static AnnotationConfigApplicationContext s_context;
    private static JdbcTemplate s_db;

    @BeforeAll
    static void start()
    {
        // This has to come before DomainApplication.start, because beans that read the properties
        // at startup would otherwise see the features off.
        SETTINGS.forEach(System::setProperty);
        s_context = DomainApplication.start();
        // The template uses the program's own DataSource, so the test reads the same database the
        // jobs write to.
        s_db = new JdbcTemplate(s_context.getBean(DataSource.class));
    }

    @AfterAll
    static void stop()
    {
        s_context.close();
        SETTINGS.keySet().forEach(System::clearProperty);
    }

    /** Hands the worker its task, as the scheduler would, and returns the finished job's row. */
    private static Map<String, Object> queueAndWait(AbstractWorker worker, ITask.TaskType task) throws Exception
    {
        // This records the highest id before queueing, so the lookup below only matches rows
        // created afterwards. On an empty table, coalesce turns the null max into 0, so the filter
        // becomes id > 0.
        int last = s_db.queryForObject("select coalesce(max(id), 0) from background_jobs", Integer.class);
        // The proxy returns the given task type for any method called on it, so the worker
        // receives a task that carries only that type.
        worker.addTaskToBackgroundJobQueue((ITask) Proxy.newProxyInstance(ITask.class.getClassLoader(), new Class<?>[] { ITask.class }, (p, m, a) -> task));
        // Filtering by the worker's own job type keeps out rows that other workers add in the
        // meantime.
        return await("select * from background_jobs where id > " + last + " and job_type = '" + worker.getImplementedJobType().name() + "'");
    }

    private static Map<String, Object> await(String query) throws Exception
    {
        // This polls up to 100 times and sleeps 100 ms after each unfinished check, so a job gets
        // about ten seconds before the test fails.
        for (int i = 0; i < 100; i++, Thread.sleep(100))
        {
            // queryForMap requires exactly one matching row. Zero rows or several rows end the
            // test with an exception instead of another poll.
            Map<String, Object> row = s_db.queryForMap(query);
            // A non-null completed_at marks the job as finished, whether it succeeded or failed,
            // and the caller then checks the outcome columns.
            if (row.get("completed_at") != null)
            {
                return row;
            }
        }
        fail("not completed: " + query);
        // fail always throws, so this return only satisfies the declared result type.
        return null;
    }

    @Test
    void desktopReportingPurgesOldReports() throws Exception
    {
        String key = UUID.randomUUID().toString();
        // Two rows share one fresh key: one was last reported 200 days ago and one now. The purge
        // must remove only the old row, which leaves the count of 1 checked below.
        s_db.update("insert into desktop_reporting (id, action_key, last_report_date) values (-2000000 - (random() * 100000)::int, ?, now() - interval '200 days'), (-3000000 - (random() * 100000)::int, ?, now())", key, key);
        Map<String, Object> job = queueAndWait(s_context.getBean(DesktopReportingWorker.class), ITask.TaskType.DesktopReportingTask);
        // The job's error column serves as the assertion message, so a nonzero finish_code shows
        // why the job failed.
        assertEquals(0, job.get("finish_code"), String.valueOf(job.get("error")));
        assertEquals(1, s_db.queryForObject("select count(*) from desktop_reporting where action_key = ?", Integer.class, key));
    }

    @Test
    void seatTelemetryStopsAtTheLicence() throws Exception
    {
        // The seat collector asks the licence, which refuses: the job fails with that error.
        Map<String, Object> job = queueAndWait(s_context.getBean(DailyOnPremServerTelemetryWorker.class), ITask.TaskType.DailyOnPremServerTelemetryTask);
        // A finish_code of 1 together with the licence error text records the failed run.
        assertEquals(1, job.get("finish_code"));
        assertEquals("No valid licence", job.get("error"));
    }

    @Test
    void asyncJobReportsProgressAndResult() throws Exception
    {
        IAsyncJobService jobs = s_context.getBean(IAsyncJobService.class);
        IAuthenticatedUser user = s_context.getBean(IAuthorizationService.class).getAuthenticatedServiceProcessUser();
        // The format "%d of %d" with 1 and 2 yields "1 of 2". That text, together with progress
        // 50, must appear in the job's row.
        int ok = jobs.start(user, worker(progress -> {
            progress.setProgress(50);
            progress.setNotes("%d of %d", 1, 2);
        }));
        // This job throws, so its row must show succeeded false and carry the exception message in
        // error.
        int failed = jobs.start(user, worker(progress -> {
            throw new IllegalStateException("broken file");
        }));
        Map<String, Object> row = await("select * from async_jobs where id = " + ok);
        assertEquals(true, row.get("succeeded"));
        assertEquals(50, row.get("progress"));
        assertEquals("1 of 2", row.get("notes"));
        // The row keeps the id of the service-process user that started the job.
        assertEquals(user.getUserId(), row.get("user_id"));
        row = await("select * from async_jobs where id = " + failed);
        assertEquals(false, row.get("succeeded"));
        assertEquals("broken file", row.get("error"));
    }

    /**
     * Lets a lambda that throws checked exceptions serve as a job body, which worker wraps.
     */
    interface Body
    {
        void run(IJobProgressHandler progress) throws Exception;
    }

    /**
     * The adapter fixes the type to IMPORT_USERS, and execute passes the service's progress
     * handler straight to the body.
     */
    private static IAsyncWorker worker(Body body)
    {
        return new IAsyncWorker()
        {
            public IAsyncJob.Type getType()
            {
                return IAsyncJob.Type.IMPORT_USERS;
            }

            public void execute(IJobProgressHandler progress) throws Exception
            {
                body.run(progress);
            }
        };
    }
}
