/*
 * An immutable record of where a data update's source file is stored: the kind of storage, the id
 * within that storage, a logical name and the file format.
 */
package com.elverel.domain.extracts.dataupdate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;

public class SourceArtifact {
  public final StorageType storageType;
  public final String storageId;
  public final String logicalName;
  public final SourceFileType type;

  public enum StorageType {
    HYPER_DATABASE_SERVICE,
    SOS_EXTRACT,
    DATA_UPDATE_JOB_ARTIFACT
  }

  /**
   * Jackson builds instances through this constructor, and because every property is marked
   * required it rejects JSON that lacks any of the four.
   */
  @JsonCreator
  public SourceArtifact(@JsonProperty(value = "storageType", required = true) @Nonnull StorageType storageType,
                        @JsonProperty(value = "storageId", required = true) @Nonnull String storageId,
                        @JsonProperty(value = "logicalName", required = true) @Nonnull String logicalName,
                        @JsonProperty(value = "type", required = true) @Nonnull SourceFileType type) {

    this.storageType = storageType;
    this.storageId = storageId;
    this.logicalName = logicalName;
    this.type = type;
  }
}
