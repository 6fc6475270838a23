package com.elverel.domain.user.service.impl;

import com.elverel.domain.user.UserActionResultCode;

import java.util.EnumSet;

/**
 * What importing one line of a user CSV file did.
 */
public class ImportFormCsvActionResult {
  private final int m_line;
  private final String m_userName;
  private final EnumSet<UserActionResultCode> m_resultCodes;

  public ImportFormCsvActionResult(final int line, final String userName, final EnumSet<UserActionResultCode> resultCodes) {
    m_line = line;
    m_userName = userName;
    m_resultCodes = resultCodes;
  }

  public int getLine() {
    return m_line;
  }

  public String getUserName() {
    return m_userName;
  }

  public EnumSet<UserActionResultCode> getResultCodes() {
    return m_resultCodes;
  }
}
