package com.elverel.domain.asyncjobs;

/**
 * What a running async job reports about itself.
 */
public interface IJobProgressHandler {

  /**
   * Sets the job's notes; when arguments are given, the notes are the format filled in as by
   * String.format.
   */
  void setNotes(String format, Object... args);

  void setDetailedStatus(String detailedStatus);

  /**
   * Sets how far the job has come, in percent.
   */
  void setProgress(int percent);
}
