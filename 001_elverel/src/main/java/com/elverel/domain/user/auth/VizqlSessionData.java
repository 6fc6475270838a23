/*
 * Public-field holder bound by Jackson, with unknown JSON properties ignored.
 */
package com.elverel.domain.user.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VizqlSessionData {
  public Integer trustedUser;
  public String sessionKC;
  public Integer sessionKCAssetKeyID;
  public String ephemeralKC;
  public Integer ephemeralKCAssetKeyID;
  public Long accessTime;
  /**
   * Both maps start empty, so a JSON document without these keys leaves them empty rather than
   * null.
   */
  public Map<String, Boolean> publishedDsToSaveCredentialsMap = new HashMap<>();
  public Map<String, String> googleTabs = new HashMap<>();
}
