package com.elverel.domain.asyncjobs;

/**
 * The work of an async job, run by IAsyncJobService on a thread of its own.
 */
public interface IAsyncWorker {

  IAsyncJob.Type getType();

  void execute(IJobProgressHandler jobProgress) throws Exception;
}
