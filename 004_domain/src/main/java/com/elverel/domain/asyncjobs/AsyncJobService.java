/*
 * Starts a job by inserting its row first and only then handing the worker to a thread, so every
 * progress write finds a row. The worker reports through a handler whose three setters each update
 * one column of that row. When execute returns or throws, one final update records the completion
 * time, whether the job succeeded and any error text.
 */
package com.elverel.domain.asyncjobs;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Records each async job as a row of async_jobs and runs its worker on a thread of its own; the
 * worker's progress, notes and detailed status, then the result, are written to the row.
 */
@Service
public class AsyncJobService implements IAsyncJobService {

  private static final Logger s_logger = LoggerFactory.getLogger(AsyncJobService.class);

  private final JdbcTemplate m_jdbc;
  /**
   * Cached pool: an idle thread is reused, otherwise a new one is made, so jobs never wait in a
   * queue; daemon threads do not keep the JVM alive.
   */
  private final ExecutorService m_threads = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "async-job");
    thread.setDaemon(true);
    return thread;
  });

  public AsyncJobService(DataSource dataSource) {
    m_jdbc = new JdbcTemplate(dataSource);
  }

  @Override
  public int start(IAuthenticatedUser user, IAsyncWorker worker) {
    int jobId = m_jdbc.queryForObject("INSERT INTO async_jobs (job_type, user_id, site_id) VALUES (?, ?, ?) RETURNING id",
        Integer.class, worker.getType().name(), user.getUserId(), user.getSiteId());
    m_threads.execute(() -> run(jobId, worker));
    return jobId;
  }

  @PreDestroy
  public void stopJobThreads() {
    m_threads.shutdownNow();
  }

  private void run(int jobId, IAsyncWorker worker) {
    String error = null;
    try {
      worker.execute(new IJobProgressHandler() {
        @Override
        public void setNotes(String format, Object... args) {
          set(jobId, "notes", args.length == 0 ? format : String.format(format, args));
        }

        @Override
        public void setDetailedStatus(String detailedStatus) {
          set(jobId, "detailed_status", detailedStatus);
        }

        @Override
        public void setProgress(int percent) {
          set(jobId, "progress", percent);
        }
      });
    } catch (Throwable t) {
      s_logger.error("Async job {} ({}) failed", jobId, worker.getType(), t);
      // Falls back to toString when the throwable has no message, so a failed job never stores a
      // null error.
      error = Objects.toString(t.getMessage(), t.toString());
    }
    m_jdbc.update("UPDATE async_jobs SET completed_at = now(), succeeded = ?, error = ? WHERE id = ?",
        error == null, error, jobId);
  }

  private void set(int jobId, String column, Object value) {
    // The column name is joined into the SQL text; the only callers are the handler setters above,
    // and each passes a fixed name.
    m_jdbc.update("UPDATE async_jobs SET " + column + " = ? WHERE id = ?", value, jobId);
  }
}
