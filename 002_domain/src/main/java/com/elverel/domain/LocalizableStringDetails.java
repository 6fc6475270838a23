package com.elverel.domain;

/**
 * A message to show to a user, kept in a form that can be localized.
 */
public class LocalizableStringDetails {
}
