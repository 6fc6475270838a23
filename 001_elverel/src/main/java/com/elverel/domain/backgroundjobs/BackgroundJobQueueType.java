/*
 * Enumerates the queues that background jobs are scheduled onto, each carrying a numeric id and
 * the configuration keys for its vInstances enabled switch, vInstances limit and allegro token
 * identifier; getFromId maps a stored id back to its queue.
 */
package com.elverel.domain.backgroundjobs;

/**
 * Indicates what queue to schedule jobs.
 */
public enum BackgroundJobQueueType {
  /**
   * Default uses the three-argument constructor, so its enabled key is the shared
   * backgrounder.vInstances_enabled_default.
   */
  Default(0, "backgrounder.vInstances_limit_default", "backgrounder.allegro_token_identifier.default"),
  Flow(1, "backgrounder.vInstances_enabled_flows", "backgrounder.vInstances_limit_flows", "backgrounder.allegro_token_identifier.flow"),
  Refresh(2, "backgrounder.vInstances_enabled_refresh", "backgrounder.vInstances_limit_refresh", "backgrounder.allegro_token_identifier.refresh"),
  Subscription(3, "backgrounder.vInstances_enabled_subscription", "backgrounder.vInstances_limit_subscription", "backgrounder.allegro_token_identifier.subscription");

  /**
   * Stored boxed but always set from an int parameter, so queueId() unboxes a value that is never
   * null.
   */
  private final Integer m_queueId;
  private final String m_vInstancesEnabledConfig;
  private final String m_vInstancesLimitConfig;
  private final String m_allegroTokenIdConfig;

  BackgroundJobQueueType(final int queueId, final String vInstancesLimitConfig, final String allegroTokenIdConfig) {
    this(queueId,"backgrounder.vInstances_enabled_default", vInstancesLimitConfig, allegroTokenIdConfig);
  }

  BackgroundJobQueueType(final int queueId, final String vInstancesEnabledConfig, final String vInstancesLimitConfig, final String allegroTokenIdConfig) {
    m_queueId = queueId;
    m_vInstancesEnabledConfig = vInstancesEnabledConfig;
    m_vInstancesLimitConfig = vInstancesLimitConfig;
    m_allegroTokenIdConfig = allegroTokenIdConfig;
  }

  public String getVInstancesEnabledConfig() {
    return m_vInstancesEnabledConfig;
  }

  public String getVInstancesLimitConfig() {
    return m_vInstancesLimitConfig;
  }

  public int queueId() {
    return m_queueId;
  }

  public String getAllegroTokenIdConfig() {
    return m_allegroTokenIdConfig;
  }

  /**
   * Scans all constants in declaration order; ids other than 0 to 3, such as 4 or -1, throw
   * IllegalArgumentException instead of returning null.
   */
  public static BackgroundJobQueueType getFromId(int id) {
    for (BackgroundJobQueueType queue : BackgroundJobQueueType.values()) {
      if (queue.queueId() == id) {
        return queue;
      }
    }
    throw new IllegalArgumentException(id + " is not a valid BackgroundJobQueueTypeId");
  }
}
