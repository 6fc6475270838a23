/*
 * Holds the jti, scope list and client id of a scoped session and converts them to and from JSON
 * with Jackson. serialize and deserialize share one static ObjectMapper. deserialize ignores
 * properties it doesn't know, and field visibility ANY lets Jackson read and write the private
 * fields directly.
 */
package com.elverel.domain.user.auth;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ScopedSessionAttributes {

  /**
   * An ObjectMapper is thread-safe once configured, so one instance is shared by every call.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private String m_jti;
  private List<String> m_scopes;
  private String m_clientId;

  @JsonCreator
  public ScopedSessionAttributes() {
  }

  public ScopedSessionAttributes(
      @JsonProperty(value = "jti") String jti,
      @JsonProperty(value = "scopes") List<String> scopes,
      @JsonProperty(value = "clientId") String clientId) {
    this.m_jti = jti;
    this.m_scopes = scopes;
    this.m_clientId = clientId;
  }

  public String getJti() {
    return m_jti;
  }

  public List<String> getScopes() {
    return m_scopes;
  }

  public String getClientId() {
    return m_clientId;
  }

  public String serialize() throws IOException {
    return OBJECT_MAPPER.writeValueAsString(this);
  }

  public static ScopedSessionAttributes deserialize(String serialized) throws IOException {
    return OBJECT_MAPPER.readerFor(ScopedSessionAttributes.class).readValue(serialized);
  }
}
