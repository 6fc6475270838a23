package com.elverel.domain.user.service.impl;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

/**
 * Why importing one line of a user CSV file failed.
 */
public class ImportFormCsvActionError {
  private final int m_line;
  private final String m_userName;
  private final DomainException m_exception;

  public ImportFormCsvActionError(final int line, final String userName, final DomainException exception) {
    m_line = line;
    m_userName = userName;
    m_exception = exception;
  }

  public int getLine() {
    return m_line;
  }

  public String getUserName() {
    return m_userName;
  }

  public IErrorCode getErrorCode() {
    return m_exception.getErrorCode();
  }

  public String getMessage() {
    return m_exception.getMessage();
  }
}
