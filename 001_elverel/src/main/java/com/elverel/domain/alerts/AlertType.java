package com.elverel.domain.alerts;

/**
 * The kinds of alert a lookup can be limited to.
 */
public enum AlertType {
}
