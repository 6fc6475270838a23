package com.elverel.domain.extracts.dataupdate;

import java.nio.file.Path;
import java.util.List;

/**
 * A batch is a set of data update actions executed together.
 */
public interface IHyperDataUpdateActionBatch {
  /**
   * @param sourceFiles the source files the actions work on
   * @param workDirectory a workspace to do work in
   */
  void execute(List<SourceFile> sourceFiles, Path workDirectory);
}
