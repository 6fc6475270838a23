/*
 * Describes a stored artifact made by a data update job: its id, name, file type, site, size,
 * state, owning job and file name. Nested enums map file types and states to fixed integer codes.
 */
package com.elverel.domain.extracts.dataupdate;

import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Encapsulates metadata for an artifact created by a data update job.
 */
public interface IDataUpdateJobArtifact {
  String SOS_TYPE = "data_update_artifact";

  int getId();

  String getName();

  FileType getFileType();

  int getSiteId();

  long getSize();

  State getState();

  int getJobId();

  String getFilename();

  enum FileType {
    HYPER(0, "hyper"),
    PARQUET(1, "parquet");

    private final int m_value;
    private final String m_standardFilenameExtension;

    FileType(int value, String standardFilenameExtension) {
      m_value = value;
      m_standardFilenameExtension = standardFilenameExtension;
    }

    public int getValue() {
      return m_value;
    }

    @Nonnull
    public String getStandardFilenameExtension() {
      return m_standardFilenameExtension;
    }

    /**
     * Finds a constant by its integer code with a linear scan: 1 gives PARQUET, while an unknown
     * code such as 2 throws IllegalArgumentException. This overloads the built-in valueOf(String).
     */
    public static FileType valueOf(final int value) {
      return Stream.of(FileType.values()).filter(c -> c.getValue() == value).findFirst()
        .orElseThrow(IllegalArgumentException::new);
    }
  }

  enum State {
    ACTIVE(0),
    DELETED(1);

    private final int m_value;

    State(final int value) {
      m_value = value;
    }

    public int getValue() {
      return m_value;
    }

    public static State valueOf(final int value) {
      return Stream.of(State.values()).filter(c -> c.getValue() == value).findFirst()
        .orElseThrow(IllegalArgumentException::new);
    }
  }
}
