package com.elverel.domain.alerts;

/**
 * The extract refresh alerts shown for content or a user.
 */
public class AlertData {

  /**
   * One alert about a failed extract refresh.
   */
  public static class Alert {

    /**
     * The data source whose refresh failed, when a workbook's alert comes from one it uses;
     * otherwise null.
     */
    public Integer datasourceId;
  }
}
