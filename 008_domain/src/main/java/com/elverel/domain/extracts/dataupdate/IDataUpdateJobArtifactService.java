/*
 * Declares how data update job artifacts are managed: uploading a file for a job and site under a
 * file type, downloading an artifact to a path, looking artifacts up by one or many ids, and
 * deleting them by artifact ids or job ids.
 */
package com.elverel.domain.extracts.dataupdate;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Manages artifacts created by data update jobs.
 */
public interface IDataUpdateJobArtifactService {
  IDataUpdateJobArtifact uploadArtifact(int jobId, Path artifactPath, IDataUpdateJobArtifact.FileType fileType, int siteId);

  Path downloadArtifact(@Nonnull IDataUpdateJobArtifact artifact, @Nonnull Path destinationPath);

  IDataUpdateJobArtifact findById(final int id);

  List<IDataUpdateJobArtifact> findByIds(final Collection<Integer> ids);

  void deleteArtifactsByIds(final Collection<Integer> ids);

  int reapArtifactsMarkedAsDeleted();

  void deleteArtifactsByJobIds(final List<Integer> jobIds);
}
