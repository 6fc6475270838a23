/*
 * Records a completed sign-in on the current OpenTelemetry span: user and site details become span
 * attributes, then a named event is added. Strings that are null or empty are skipped. The user
 * name, email and luid pass through EndeavourUtils.anonymizeString before being stored, while the
 * site luid and site role are stored as given.
 */
package com.elverel.domain.user.service.utils;

import com.google.common.base.Strings;
import com.elverel.endeavour.client.Endeavour;
import com.elverel.endeavour.client.utils.EndeavourUtils;

import io.opentelemetry.common.AttributeName;
import io.opentelemetry.common.AttributeValue;
import io.opentelemetry.trace.Span;

public final class EndeavourAuthEventUtils {
  private static final String SIGNIN_EVENT_NAME = "signin_authentication_complete";

  public static void sendSignInEvent(String userName, String userEmail, String userLuid, String siteLuid,
    String siteRole, int siteRoleId, int domainId, int systemUserId) {
    final Span span = Endeavour.getTracer().getCurrentSpan();
    if (!Strings.isNullOrEmpty(userName)) {
      span.setAttribute(AttributeName.Standard.USER_NAME, AttributeValue.stringAttributeValue(EndeavourUtils.anonymizeString(userName)));
    }
    if (!Strings.isNullOrEmpty(userEmail)) {
      span.setAttribute(AttributeName.Standard.USER_EMAIL, AttributeValue.stringAttributeValue(EndeavourUtils.anonymizeString(userEmail)));
    }
    if (!Strings.isNullOrEmpty(userLuid)) {
      span.setAttribute(AttributeName.Standard.USER_LUID, AttributeValue.stringAttributeValue(EndeavourUtils.anonymizeString(userLuid)));
    }
    if (!Strings.isNullOrEmpty(siteLuid)) {
      span.setAttribute(AttributeName.Standard.SITE_LUID, AttributeValue.stringAttributeValue(siteLuid));
    }
    if (!Strings.isNullOrEmpty(siteRole)) {
      span.setAttribute(AttributeName.Standard.SITE_ROLE, AttributeValue.stringAttributeValue(siteRole));
    }
    // The three int ids are widened to long attributes and are always set, even when zero, since
    // an int has no empty value.
    span.setAttribute(AttributeName.Standard.DOMAIN_ID, AttributeValue.longAttributeValue(domainId));
    span.setAttribute(AttributeName.Standard.SITE_ROLE_ID, AttributeValue.longAttributeValue(siteRoleId));
    span.setAttribute(AttributeName.Standard.SYSTEM_USER_ID, AttributeValue.longAttributeValue(systemUserId));

    // The event carries no attributes of its own; the details above sit on the span itself.
    span.addEvent(SIGNIN_EVENT_NAME);
  }
}
