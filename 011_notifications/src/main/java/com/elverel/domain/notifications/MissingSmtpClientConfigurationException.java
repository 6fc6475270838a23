/*
 * Thrown when a required SMTP client setting was not supplied; it always reports the SMTP
 * misconfiguration error.
 */
package com.elverel.domain.notifications;

public class MissingSmtpClientConfigurationException extends SMTPException {

  public MissingSmtpClientConfigurationException(String details) {
    super(SMTPErrorMessage.MISCONFIGURATION, details);
  }
}
