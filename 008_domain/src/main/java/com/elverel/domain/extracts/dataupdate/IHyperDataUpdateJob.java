/*
 * Describes a data update job record: the object and site it targets, its serialized job data, its
 * status, an error message and timestamps. Status maps to the integer codes 0 to 3, and
 * Status.valueOf(int) rejects any other code with IllegalArgumentException.
 */
package com.elverel.domain.extracts.dataupdate;

import com.elverel.domain.content.ContentType;

import java.util.Date;
import java.util.stream.Stream;

public interface IHyperDataUpdateJob {
  enum Status {
    QUEUED(0),
    IN_PROGRESS(1),
    JOB_FAILED(2),
    JOB_SUCCEEDED(3);

    private final int m_value;

    Status(final int value) {
      m_value = value;
    }

    public int getValue() {
      return m_value;
    }

    public static Status valueOf(final int value) {
      return Stream.of(Status.values()).filter(c -> c.getValue() == value).findFirst()
        .orElseThrow(IllegalArgumentException::new);
    }
  }

  int getId();

  Integer getJobId();

  ContentType getObjectType();

  int getObjectId();

  int getSiteId();

  String getJobData();

  String getErrorMessage();

  Status getStatus();

  Date getCreatedAt();

  Date getUpdatedAt();

}
