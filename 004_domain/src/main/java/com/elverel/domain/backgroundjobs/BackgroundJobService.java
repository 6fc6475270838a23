/*
 * Producers insert one row per job, and nothing runs until the context-refreshed event starts four
 * polling tasks. Each task claims one row at a time with a single UPDATE that stamps started_at.
 * It then finds the worker bean for the job type and runs it under that worker's lock. Finally it
 * writes completed_at, finish_code and error to the row, and claims again until no row is
 * eligible.
 */
package com.elverel.domain.backgroundjobs;

import com.elverel.model.workgroup.workers.AbstractWorker;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Queues background jobs as rows of background_jobs. Once the program has started, job threads
 * claim the queued rows (lowest priority value first, one at a time per serial collection), run
 * each with the worker whose getImplementedJobType() matches, and record the result.
 */
@Service
public class BackgroundJobService implements IBackgroundJobService {

    private static final Logger s_logger = LoggerFactory.getLogger(BackgroundJobService.class);
    private static final int THREADS = 4;
    /**
     * A queued row is eligible if it has no serial collection, or if no other uncompleted row of
     * its collection is running or has a lower id. Example: collection 7 holds running job 10 and
     * queued jobs 11 and 12, so neither 11 nor 12 is eligible; once 10 completes only 11
     * qualifies, and 12 then waits on 11. Among eligible rows the lowest priority value wins, with
     * ties going to the lower id. SKIP LOCKED lets concurrent claimers pass over a row another
     * transaction is holding.
     */
    private static final String CLAIM = "UPDATE background_jobs SET started_at = now() WHERE id = (SELECT j.id FROM background_jobs j"
            + " WHERE j.started_at IS NULL AND (j.serial_collection_id IS NULL OR NOT EXISTS (SELECT 1 FROM background_jobs r"
            + " WHERE r.serial_collection_id = j.serial_collection_id AND r.completed_at IS NULL AND (r.started_at IS NOT NULL OR r.id < j.id)))"
            + " ORDER BY j.priority, j.id LIMIT 1 FOR UPDATE SKIP LOCKED) RETURNING id, site_id, job_type, args";

    private final JdbcTemplate m_jdbc;
    private final ObjectProvider<AbstractWorker> m_workers;
    private final ObjectMapper m_json = new ObjectMapper();
    /**
     * Four daemon threads, one for each polling task started below, so at most four jobs run at
     * once.
     */
    private final ScheduledExecutorService m_threads = Executors.newScheduledThreadPool(THREADS, r -> {
        Thread thread = new Thread(r, "background-job");
        thread.setDaemon(true);
        return thread;
    });

    public BackgroundJobService(DataSource dataSource, ObjectProvider<AbstractWorker> workers) {
        m_jdbc = new JdbcTemplate(dataSource);
        m_workers = workers;
    }

    @Override
    public void queueJob(BackgroundJobType type) {
        queueJob(BackgroundJobParams.builder(type).build());
    }

    @Override
    public void queueJob(BackgroundJobParams params) {
        try {
            m_jdbc.update("INSERT INTO background_jobs (job_type, site_id, priority, serial_collection_id, args) VALUES (?, ?, ?, ?, ?)",
                    params.getType().name(), params.getSiteId(), params.getPriority(), params.getSerialCollectionId(),
                    m_json.writeValueAsString(params.getArgs()));
        } catch (JsonProcessingException e) {
            // A serialization failure surfaces as IllegalArgumentException, and no row is
            // inserted.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setNote(int jobId, String note) {
        m_jdbc.update("UPDATE background_jobs SET notes = ? WHERE id = ?", note, jobId);
    }

    @EventListener(ContextRefreshedEvent.class)
    public void startJobThreads() {
        for (int i = 0; i < THREADS; i++) {
            // Fixed delay: each task starts at once and resumes 500 ms after its previous run
            // ends, so a task never overlaps itself.
            m_threads.scheduleWithFixedDelay(this::runQueuedJobs, 0, 500, TimeUnit.MILLISECONDS);
        }
    }

    @PreDestroy
    public void stopJobThreads() {
        m_threads.shutdownNow();
    }

    private void runQueuedJobs() {
        // This catch matters: an exception escaping a scheduleWithFixedDelay task cancels all of
        // its later runs, so the task would stop polling.
        try {
            while (runNextJob()) {
            }
        } catch (RuntimeException e) {
            s_logger.warn("Background jobs could not be claimed: {}", e.toString());
        }
    }

    private boolean runNextJob() {
        // site_id is read with getObject so that a NULL column stays null rather than becoming 0.
        List<Job> claimed = m_jdbc.query(CLAIM, (rs, n) -> new Job(rs.getInt(1), (Integer) rs.getObject(2),
                BackgroundJobType.valueOf(rs.getString(3)), rs.getString(4)));
        if (claimed.isEmpty()) {
            return false;
        }
        Job job = claimed.get(0);
        String error = null;
        try {
            List<?> args = m_json.readValue(job.m_args, List.class);
            // Takes the first worker bean whose job type matches; if none does, the exception
            // below records the job as failed.
            AbstractWorker worker = m_workers.stream().filter(w -> w.getImplementedJobType() == job.m_type).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No worker for job type " + job.m_type));
            // Jobs of a suspended site are not run unless the worker accepts them for these
            // arguments. They are still completed, with finish_code 1 and an error naming the
            // site.
            if (job.m_siteId != null && isSiteSuspended(job.m_siteId) && !worker.runIfSiteSuspended(args)) {
                error = "Site " + job.m_siteId + " is suspended";
            } else {
                // A worker keeps the job it runs in a field: one job per worker at a time.
                synchronized (worker) {
                    worker.run(job, args);
                }
            }
        } catch (Throwable t) {
            s_logger.error("Background job {} ({}) failed", job.m_id, job.m_type, t);
            error = Objects.toString(t.getMessage(), t.toString());
        }
        // finish_code is 0 when no error was set and 1 otherwise. The row is completed either way,
        // which lets later jobs in its serial collection be claimed.
        m_jdbc.update("UPDATE background_jobs SET completed_at = now(), finish_code = ?, error = ? WHERE id = ?",
                error == null ? 0 : 1, error, job.m_id);
        return true;
    }

    private boolean isSiteSuspended(int siteId) {
        return m_jdbc.queryForObject("SELECT count(*) FROM sites WHERE id = ? AND status = 'suspended'", Integer.class, siteId) > 0;
    }

    /**
     * Handed to the worker as an IBackgroundJob, which exposes only the id and site id; the
     * service reads the type and the raw JSON args itself.
     */
    private static final class Job implements IBackgroundJob {
        private final int m_id;
        private final Integer m_siteId;
        private final BackgroundJobType m_type;
        private final String m_args;

        Job(int id, Integer siteId, BackgroundJobType type, String args) {
            m_id = id;
            m_siteId = siteId;
            m_type = type;
            m_args = args;
        }

        @Override
        public int getId() {
            return m_id;
        }

        @Override
        public Integer getSiteId() {
            return m_siteId;
        }
    }
}
