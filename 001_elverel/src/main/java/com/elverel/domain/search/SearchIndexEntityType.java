/*
 * Kinds of entity the search index tracks, used with integer ids by pending-update code.
 */
package com.elverel.domain.search;

public enum SearchIndexEntityType {
  DATA_CONNECTION,
  DATASOURCE,
  FAVORITE,
  PROJECT,
  VIEW,
  WORKBOOK,
  SYSTEM_USER,
  USER,
  GROUP,
  SITE,
  DOMAIN,
  FLOW,
  FLOW_DRAFT,
  METRIC,
  DATA_ROLE,
  LENS,
  PUBLISHED_CONNECTION;
}
