package com.elverel.domain.alerts;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.content.ContentType;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The high level methods for managing alert data.
 */
public interface IExtractRefreshAlertService {

  /**
   * Kinds of content an alert can target. The string form is the lowercase name, which is also the
   * lookup key.
   */
  enum ResourceType {

    WORKBOOK("workbook"),
    DATASOURCE("datasource");

    private String m_name;

    /**
     * This is filled by the static block below once all constants exist. Lookups are exact and
     * case-sensitive: "workbook" matches, "Workbook" does not.
     */
    private static final Map<String, ResourceType> STRING_TO_ENUM = Maps.newHashMap();

    ResourceType(String name) {
      m_name = name;
    }

    @Override
    public String toString() {
      return m_name;
    }

    /**
     * Returns null for unknown input; a null argument also yields null because HashMap.get accepts
     * a null key.
     */
    public static ResourceType fromString(String type) {
      return STRING_TO_ENUM.get(type);
    }

    static {
      for (ResourceType type : values()) {
        STRING_TO_ENUM.put(type.toString(), type);
      }
    }
  }

  /**
   * Whether an alert depends on another item's alert. NONE stands for no alert at all, and it is
   * never searchable.
   */
  enum AlertDependenceType {
    INDEPENDENT("independent"),
    DEPENDENT("dependent"),
    NONE("none");

    private String m_name;

    /**
     * The enum constants are built before static fields, so calling INDEPENDENT.toString() here is
     * valid. The value is ["independent", "dependent"].
     */
    private static final List<String> SEARCHABLE_ALERT_TYPES = Lists.newArrayList(INDEPENDENT.toString(), DEPENDENT.toString());
    private static final Map<String, AlertDependenceType> STRING_TO_ENUM = Maps.newHashMap();

    AlertDependenceType(String name) {
      m_name = name;
    }

    @Override
    public String toString() {
      return m_name;
    }

    /**
     * Exact, case-sensitive match on the lowercase name; unknown or null input returns null.
     */
    public static AlertDependenceType fromString(String type) {
      return STRING_TO_ENUM.get(type);
    }

    /**
     * This returns the shared static list itself, so callers must not modify it.
     */
    public static List<String> searchableAlertTypes(){
      return SEARCHABLE_ALERT_TYPES;
    }

    /**
     * Always "independent".
     */
    public static String distinctAlertType(){
      return INDEPENDENT.toString();
    }

    /**
     * A workbook alert that carries a datasourceId counts as DEPENDENT, one without counts as
     * INDEPENDENT, and a null alert yields NONE.
     */
    public static AlertDependenceType getAlertTypeForWorkbookAlert(AlertData.Alert alert){
      if (null == alert) {
        return NONE;
      } else if (null != alert.datasourceId) {
        return DEPENDENT;
      } else {
        return INDEPENDENT;
      }
    }

    /**
     * Datasource alerts are never DEPENDENT: any non-null alert is INDEPENDENT.
     */
    public static AlertDependenceType getAlertTypeForDatasourceAlert(AlertData.Alert alert){
      if (null == alert) {
        return NONE;
      } else {
        return INDEPENDENT;
      }
    }

    static {
      // This runs after every constant is constructed, so each toString() value is available. Two
      // constants sharing a name would leave only the later one in the map.
      for (AlertDependenceType type : values()) {
        STRING_TO_ENUM.put(type.toString(), type);
      }
    }
  }

  /**
   * Updates the alerts status to refresh for a datasource
   *
   * @param datasourceId
   *          The ID of the datasource to mark the alert to be refreshed for.
   */
  default void updateDatasourceSolrIndexRefreshAlertStatus(final Integer datasourceId) {
    // Wraps the id in an immutable one-element set and delegates; a null id becomes a set holding
    // null.
    updateDatasourceSolrIndexRefreshAlertStatus(Collections.singleton(datasourceId));
  }

  /**
   * Updates the alerts status to refresh for user by vizqlsession for datasource
   *
   * @param datasourceId
   *          The ID of the datasource to mark the alert to be refreshed for.
   */
  void updateDatasourceSolrIndexAlertStatusForVizqlSession(final Integer datasourceId,
      final boolean vizqlsessionInAlert);

  /**
   * Updates alert status to refresh associated with search index for datasources
   *
   * @param datasourceIds
   *          Collection of datasource ids to mark the alert to be refreshed for.
   */
  void updateDatasourceSolrIndexRefreshAlertStatus(final Collection<Integer> datasourceIds);

  /**
   * Updates the alerts status to failed for workbookId if in progress
   *
   * @param workbookId
   *          Workbook id that is being marked to be failed for.
   */
  void updateWorkbookSolrIndexFailedAlertStatus(final Integer workbookId);

  /**
   * Updates the alerts status to refresh for workbookId
   *
   * @param workbookId
   *          Workbook id that is being marked to be refreshed for.
   */
  default void updateWorkbookSolrIndexRefreshAlertStatus(final Integer workbookId) {
    // Wraps the id in an immutable one-element set and delegates to the collection overload.
    updateWorkbookSolrIndexRefreshAlertStatus(Collections.singleton(workbookId));
  }

  /**
   * Updates the alerts status to refresh for workbookId
   *
   * @param workbookIds Workbook ids that are being marked to be refreshed for.
   */
  void updateWorkbookSolrIndexRefreshAlertStatus(final Collection<Integer> workbookIds);

  /**
   * Gets corresponding alert (as is, without localization) in non-localized AlertData format for the
   * datasource
   *
   * @param authUser Authenticated user viewing alerts
   * @param datasourceId the datasource id to find the alert for
   * @return alert data for the datasourceId given
   */
  AlertData.Alert getNonLocalizedAlertForDatasource(final IAuthenticatedUser authUser, final Integer datasourceId);

  /**
   * Gets corresponding alerts (as is, without localization) in non-localized AlertData format for the
   * datasources that user can view provided
   *
   * @param authUser Authenticated user viewing alerts
   * @param datasourceIds the datasource ids to find the alerts for
   * @return map of datasourceId to alert that the user can see
   */
  Map<Integer, AlertData.Alert> getAlertsForDatasources(final IAuthenticatedUser authUser, final Collection<Integer> datasourceIds);

  /**
   * Get the corresponding alerts (as is, without localization) in non-localized AlertData format for the
   * workbooks that user can view provided
   *
   * @param authUser Authenticated user viewing alerts
   * @param workbookIds the workbook ids to find the alerts for
   * @return map of workbookId to alert that the user can see
   */
  Map<Integer, AlertData.Alert> getAlertsForWorkbooks(final IAuthenticatedUser authUser, final Collection<Integer> workbookIds);

  /**
   * Returns the alert data for a workbook and it's datasources if applicable
   *
   * @param siteId
   *          The site associated with the alerts.
   * @param workbookId
   *          The workbook ID under question.
   * @param userId
   *          The user to get the alerts for.
   * @param locale
   *          The locale of the user.
   * @return AlertData for a workbook
   */
  AlertData getExtractEventAlertsForWorkbook(final int siteId, final int workbookId, Integer userId, Locale locale);

  /**
   * Returns the alert data for all the alerts a user owns.
   *
   * @param siteId
   *          The site associated with the alerts.
   * @param userId
   *          The user to get the alerts for.
   * @param locale
   *          The locale of the user.
   * @return AlertData for a user.
   */
  AlertData getExtractEventAlertsForUser(final int siteId, Integer userId, Locale locale);

  /**
   * Returns the alert data for a list of datasources.
   *
   * @param authUser AuthenticatedUser
   *
   * @param datasourceIds
   *          The datasourceIds list.
   * @param userId
   *          The user to get the alerts for.
   * @param locale
   *          The locale of the user.
   * @return AlertData for a Datasource.
   */
  AlertData getExtractEventAlertsForDatasources(final IAuthenticatedUser authUser, final Collection<Integer> datasourceIds, Integer userId, Locale locale);

  /**
   * Returns the AlertData for the corresponding datasource/workbook and user
   *
   * @param authUser
   *          The authenticated user to check permissions for
   * @param contentId
   *          The id of the content item.
   * @param contentType
   *          The type of the content item.
   * @param alertType
   *          The alert type which is being used to filter the results.
   * @return AlertData for workbooks/datasources
   */
  AlertData getAlertForContentItem(final IAuthenticatedUser authUser, final int contentId, final ContentType contentType, final AlertType alertType);

  /**
   * @param authUser
   *          The authenticated user to check permissions for
   * @param workbookId
   *          The workbook to get the alert for.
   * @return AlertData for workbooks
   */
  AlertData getAlertForWorkbook(final IAuthenticatedUser authUser, final int workbookId, final Locale locale);

  /**
   * @param authUser
   *          The authenticated user to check permissions for
   * @param datasourceId
   *          The datasource to get the alert for.
   * @return AlertData for datasources
   */
  AlertData getAlertForDatasource(final IAuthenticatedUser authUser, final int datasourceId, final Locale locale);

  /**
   * Removes old alert events.
   *
   */
  void reapEvents();

  /**
   * Removes all of the alert events for a given failed task id.
   *
   * @param user
   *          Authenticated user attempting to remove this task's alerts
   * @param taskId
   *          The taskId to remove the alerts from.
   */
  void deleteFailedTaskEvents(IAuthenticatedUser user, final int taskId);

  /**
   * Removes all alert events for a given targetId & targetType combination.
   *
   * @param targetId
   *          The id of the wb/ds to remove events for.
   * @param targetType
   *          Type of the target.
   */
  void deleteFailedEvent(final Integer targetId, final ITask.TargetType targetType);

  /**
    * Removes alert event for task id.
    *
    * @param taskId
    *          The taskId to remove the alerts from.
    */
  void deleteTaskEvents(final int taskId);
}
