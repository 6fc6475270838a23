/*
 * Builds product-usage telemetry events when connected apps or their secrets are managed, and
 * hands them to the event reporter supplied by a TelemetryHelper. The helper is obtained once from
 * the app config in the constructor and reused for every event. Each report method creates an
 * event under its category, sets string keys taken from the property enum, and reports it. Any
 * exception while building or sending is caught and logged at info level with only its message, so
 * a telemetry failure never reaches the caller.
 */
package com.elverel.domain.user.connectedapps.util;

import com.tableau.core.config.IAppConfig;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;
import com.elverel.telemetry.helper.TelemetryHelper;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedAppsTelemetryReporter {
  private final TelemetryHelper m_telemetryHelper;
  private final IAppConfig m_appConfig;

  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectedAppsTelemetryReporter.class);

  /**
   * Each category constant names the event stream a report is filed under.
   */
  private static final TelemetryEventCategory MANAGE_CONNECTED_APP = new TelemetryEventCategory("ManageConnectedApp");
  private static final TelemetryEventCategory MANAGE_CONNECTED_APP_SECRET = new TelemetryEventCategory("ManageConnectedAppSecret");
  private static final TelemetryEventCategory JWT_LOGIN = new TelemetryEventCategory("JwtLogin");

  /**
   * Maps each property to the key string actually sent; some keys differ from the constant's name,
   * e.g. SITE_LUID is sent as "site_id".
   */
  enum ConnectedAppsTelemetryProperties {
    USER_LUID("user_luid"),
    SITE_LUID("site_id"),
    CLIENT_ID("client_id"),
    SESSION_ID("session_id"),
    VIZ_URL("viz_url"),
    ACTION("action"),
    PROJECT_ID("project_id"),
    ENABLED("enabled"),
    UNRESTRICTED_EMBEDDING("unrestricted_embedding"),
    NUMBER_OF_DOMAIN_SAFELIST("number_of_domain_safelist"),
    SECRET_ID("secret_id");

    private final String m_value;

    ConnectedAppsTelemetryProperties(String value) {
      m_value = value;
    }

    String getValue() {
      return m_value;
    }
  }

  public ConnectedAppsTelemetryReporter(IAppConfig appConfig) {
    this.m_appConfig = appConfig;
    this.m_telemetryHelper = TelemetryHelper.getInstance(m_appConfig);
  }

  /**
   * Action, site and client id are always set, while each Optional adds its property only when
   * present, so an absent value leaves the key out of the event instead of sending null.
   */
  public void reportManageConnectedAppEvent(String action, String siteLuid, String clientId,
                                            Optional<String> projectLuid, Optional<Boolean> enabled, Optional<Boolean> unrestrictedEmbedding, Optional<String> domainSafelist) {
    try {
      final ProductUsageEvent event = new ProductUsageEvent(MANAGE_CONNECTED_APP);
      event.setProperty(ConnectedAppsTelemetryProperties.ACTION.getValue(), action);
      event.setProperty(ConnectedAppsTelemetryProperties.SITE_LUID.getValue(), siteLuid);
      event.setProperty(ConnectedAppsTelemetryProperties.CLIENT_ID.getValue(), clientId);

      projectLuid.ifPresent(val -> event.setProperty(ConnectedAppsTelemetryProperties.PROJECT_ID.getValue(), val));
      // The Boolean is unboxed so the event receives a primitive boolean value.
      enabled.ifPresent(val -> event.setProperty(ConnectedAppsTelemetryProperties.ENABLED.getValue(), val.booleanValue()));
      unrestrictedEmbedding.ifPresent(val -> event.setProperty(ConnectedAppsTelemetryProperties.UNRESTRICTED_EMBEDDING.getValue(), val.booleanValue()));
      // Sends a count, not the list: the text is split on runs of whitespace, so "a.com  b.com"
      // gives 2; leading whitespace adds an empty first piece, and an empty string yields 1.
      domainSafelist.ifPresent(val -> event.setProperty(ConnectedAppsTelemetryProperties.NUMBER_OF_DOMAIN_SAFELIST.getValue(), val.split("\\s+").length));

      m_telemetryHelper.getEventReporter().report(event);
    } catch (Exception ex) {
      LOGGER.info("Unable to report ManageConnectedApp event to telemetry. Error: {}", ex.getMessage());
    }
  }

  /**
   * Unlike the app event, all four values here are required and set unconditionally.
   */
  public void reportManageConnectedAppSecretEvent(String action, String siteLuid, String clientId, String secretId) {
    try {
      final ProductUsageEvent event = new ProductUsageEvent(MANAGE_CONNECTED_APP_SECRET);
      event.setProperty(ConnectedAppsTelemetryProperties.ACTION.getValue(), action);
      event.setProperty(ConnectedAppsTelemetryProperties.SITE_LUID.getValue(), siteLuid);
      event.setProperty(ConnectedAppsTelemetryProperties.CLIENT_ID.getValue(), clientId);
      event.setProperty(ConnectedAppsTelemetryProperties.SECRET_ID.getValue(), secretId);

      m_telemetryHelper.getEventReporter().report(event);
    } catch (Exception ex) {
      LOGGER.info("Unable to report ManageConnectedAppSecret event to telemetry. Error: {}", ex.getMessage());
    }
  }
}
