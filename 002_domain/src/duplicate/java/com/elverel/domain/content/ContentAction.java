/*
 * Lists the operations that can be offered on a content item; getDatasourceActions maps each one
 * to whether it is available.
 */
package com.elverel.domain.content;

public enum ContentAction {
    LAUNCH_WEB_AUTHORING,
    DELETE,
    DOWNLOAD,
    CHANGE_PERMISSIONS,
    CHANGE_OWNER,
    CHANGE_NAME,
    CHANGE_PROJECT,
    ADD_REMOVE_TAGS,
    TOGGLE_DISPLAY_TABS,
    CHANGE_CONNECTION,
    CHANGE_DESCRIPTION,
    ADD_COMMENT,
    VIEW_COMMENTS,
    MANAGE_EXTRACT,
    VERSION_MANAGEMENT
}
