/*
 * Public-field holder bound by Jackson that ignores unknown JSON properties; the field names,
 * including the snake_case ones, serve as the property names.
 */
package com.elverel.domain.user.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WgSessionData {
  public String modulus;
  public String exponent;
  public String auth_token;
  public String remoteIp;
  public String saml_logout_data;
  public String scopes_data;
  public boolean disableIdentityMigrationInfoToast;
  public boolean isSessionSiteRestricted;
}
