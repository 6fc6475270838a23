package com.elverel.domain.extracts.dataupdate;

import com.elverel.domain.backgroundjobs.IBackgroundJob;
import com.elverel.domain.content.ContentType;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;

/**
 * Job ids taken by findById, setJobInProgress and setJobFinished are plain ints like
 * IHyperDataUpdateJob.getId, not the boxed getJobId.
 */
public interface IHyperDataUpdateService {

  String LD_PARQUET_UPLOAD_FLAG = "hyper.upload_parquet.enabled";
  /**
   * Queue a job that applies data update actions to the hyper data of an object.
   *
   * @param objectId is the id of the object to be updated
   * @param objectType is the ContentType of the object to be updated
   * @param actionParams serializable description of what actions need to be done to the hyper file
   * @return the queued background job
   */
  IBackgroundJob queueDataUpdateJob(IAuthenticatedUser user, int objectId,
                                    ContentType objectType, HyperDataUpdateJobParams actionParams,
                                    String resultJobType, String parentJobId);

  IHyperDataUpdateJob findById(int id);

  void setJobInProgress(int id);

  /**
   * The final status and its error message are recorded in one call.
   */
  void setJobFinished(final int id, final IHyperDataUpdateJob.Status status, final String errorMessage);

  List<Integer> deleteInactiveDataUpdateJobs();
}
