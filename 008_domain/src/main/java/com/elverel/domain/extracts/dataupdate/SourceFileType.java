package com.elverel.domain.extracts.dataupdate;

/**
 * Represents the formats of source files for data updates
 */
public enum SourceFileType {
  /**
   * Same names as IDataUpdateJobArtifact.FileType, which adds numeric codes and extensions.
   */
  HYPER,
  PARQUET
}
