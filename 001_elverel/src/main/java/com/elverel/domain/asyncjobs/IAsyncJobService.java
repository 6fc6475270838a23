package com.elverel.domain.asyncjobs;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 * Starts async jobs and records their progress and result.
 */
public interface IAsyncJobService {

  /**
   * Records a job for the user and runs the worker in the background; returns the job's id.
   */
  int start(IAuthenticatedUser user, IAsyncWorker worker);
}
