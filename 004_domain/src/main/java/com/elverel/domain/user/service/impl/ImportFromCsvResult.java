package com.elverel.domain.user.service.impl;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.user.UserActionResultCode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Result object to return from importing users from CSV.
 */
public class ImportFromCsvResult {
  
  /** Number of lines processed. */
  int m_processedLineCount = 0;
  /** Number of empty/invalid lines skipped */
  int m_skippedLineCount = 0;
  /** List of results for each user we added, or ignored */
  final List<ImportFormCsvActionResult> m_results = new ArrayList<ImportFormCsvActionResult>();
  /** List of errors for each user we failed to add */
  final List<ImportFormCsvActionError> m_errors = new ArrayList<ImportFormCsvActionError>();
  
  /**
   * Adds an entry to the list of results.
   * 
   * @param line the line in the import csv file
   * @param userName the user name
   * @param actionResults the user action result codes.
   */
  public void addResult(final int line, final String userName, final EnumSet<UserActionResultCode> actionResults) {
    // Several result codes can be recorded for one line.
    m_results.add(new ImportFormCsvActionResult(line, userName, actionResults));
  }
  
  /**
   * Adds an entry to the list of results.
   * 
   * @param line the line in the import csv file
   * @param userName the username
   * @param actionResult result action that occured on this entry
   */
  public void addResult(final int line, final String userName, final UserActionResultCode actionResult) {
    // A single code is wrapped in a one-element set so both overloads store the same kind of
    // entry; EnumSet.of throws NullPointerException on a null code.
    final EnumSet<UserActionResultCode> actionResults = EnumSet.of(actionResult);
    m_results.add(new ImportFormCsvActionResult(line, userName, actionResults));
  }
  
  /**
   * Adds an entry to the list of errors.
   * 
   * @param line the line in the import csv file
   * @param username the username
   * @param ex exception thrown while failing to add the user
   */
  public void addError(final int line, final String username, final DomainException ex) {
    m_errors.add(new ImportFormCsvActionError(line, username, ex));
  }
  
  /**
   * @return Returns the array of results for each user we added
   */
  public List<ImportFormCsvActionResult> getResults(){
    // This is the live list, not a copy, so changes by the caller alter this result.
    return m_results;
  }
  
  /**
   * @return Returns the array of errors for each user we failed to add
   */
  public List<ImportFormCsvActionError> getErrors(){
    // This is the live list, not a copy, so changes by the caller alter this result.
    return m_errors;
  }

  /**
   * Set the number of lines processed.
   * 
   * @param lineCount number of lines processed. 
   */
  public void setProcessedLineCount(final int lineCount) {
    // The counts are set separately and never derived from the result or error lists, so they can
    // differ from the list sizes.
    m_processedLineCount = lineCount;
  }
  
  /**
   * Set the number of lines skipped due to invalid data.
   * @param skippedLineCount the number of lines we skipped.
   */
  public void setSkippedLineCount(final int skippedLineCount) {
    m_skippedLineCount = skippedLineCount;
  }

  /**
   * @return get the number of lines processed
   */
  public int getProcessedLineCount() {
    return m_processedLineCount;
  }
  
  /**
   * @return the number of lines that were skipped by CSV importer.
   */
  public int getSkippedLineCount() {
    return m_skippedLineCount;
  }
}
