/*
 * Has only two boolean getters, so callers can read but not set these switches.
 */
package com.elverel.domain.user.configuration;

/**
 * Server-wide SAML settings.
 */
public interface ISAMLConfiguration {

    boolean isServerWideSAMLEnabled();

    boolean isSingleLogoutEnabled();
}
