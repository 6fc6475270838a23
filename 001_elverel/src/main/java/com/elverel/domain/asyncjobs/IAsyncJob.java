/*
 * Declares a read-only view of an asynchronous job: its ids, owner and site, progress, status,
 * type, worker, notes and timestamps, together with the enums that name job kinds and states. Type
 * and Status both print as their identifier strings, and only Type can be parsed back from one.
 */
package com.elverel.domain.asyncjobs;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

public interface IAsyncJob {

  int getId();

  int getProgress();

  boolean isSucceeded();

  Status getStatus();

  Type getType();

  int getUserId();

  int getSiteId();

  String getWorker();

  String getNotes();

  String getDetailedStatus();

  String getLuid();

  Date getCreatedAt();

  Date getUpdatedAt();

  Date getCompletedAt();

  enum Type {

    DELETE_SITES("Delete sites", false),
    IMPORT_SERVER_USERS("Import system users from csv", false),
    REBUILD_SEARCH_INDEX("Rebuild Search Indices", true),
    PUBLISH_SAMPLES("Publish sample workbooks", true),
    PUBLISH_WORKBOOK("Publish Workbook", false),
    PUBLISH_DATASOURCE("Publish Datasource", false),
    PUBLISH_BUNDLES("Publish Bundles", false),
    UPDATE_EXTRACT("Update Extract", false),
    EDIT_CONNECTIONS("Edit connections", false),
    EDIT_OAUTH_CONNECTIONS("Edit OAuth Connections", false),
    IMPORT_USERS("Import users from csv", false),
    DELETE_USERS("Delete users from csv", false),
    SYNC_ACTIVE_DIRECTORY_GROUP("Sync Active Directory Group", false),
    IMPORT_ACTIVE_DIRECTORY_GROUP("Import Active Directory Group", false),
    SET_CONTENT_CONTROLLED_PERMISSIONS("Set content controlled permissions", false),
    SELF_SERVICE_SCHEDULES_SITE_MIGRATION("Self Service Schedules Site Migration", false),
    BROADCAST_VIEW("Broadcast View", false);

    private final String m_strIdentifier;
    /**
     * Only REBUILD_SEARCH_INDEX and PUBLISH_SAMPLES set this flag to true.
     */
    private final boolean m_isSingleton;

    private static final Map<String, Type> NAME_TYPE_MAPPING = Maps.newHashMap();

    static {
      // Runs once after all constants exist and keys each constant by its identifier, so
      // fromString("Update Extract") yields UPDATE_EXTRACT; identifiers must stay distinct or a
      // later constant replaces an earlier one in the map.
      for (Type type : values()) {
        NAME_TYPE_MAPPING.put(type.m_strIdentifier, type);
      }
    }

    Type(String strIdentifier, boolean isSingleton) {
      m_strIdentifier = strIdentifier;
      m_isSingleton = isSingleton;
    }

    public String getStrIdentifier() {
      return m_strIdentifier;
    }

    public boolean isSingleton() {
      return m_isSingleton;
    }

    /**
     * Matching is exact and case-sensitive; an unknown string, or null, returns null rather than
     * throwing.
     */
    public static Type fromString(final String identifier) {
      return NAME_TYPE_MAPPING.get(identifier);
    }

    /**
     * Overrides the enum default, so string output is the identifier, not the constant name.
     */
    public String toString() {
      return m_strIdentifier;
    }
  }

  enum Status {

    INPROGRESS("inProgress"),
    COMPLETED("completed");

    private final String m_strIdentifier;

    Status(String strIdentifier) {
      m_strIdentifier = strIdentifier;
    }

    public String getStrIdentifier() {
      return m_strIdentifier;
    }

    public String toString() {
      return m_strIdentifier;
    }
  }

}
