package com.elverel.domain.user;

/**
 * Why a site role changed. Each constant's trailing comment names its trigger.
 */
public enum SiteRoleChangeReason {
    USER_CREATED, // on user create api
    UPDATE_USER_ACTION, // through explicit update user api
    LOGIN, // on sign in
    SYSTEM_JOB // system initiated role change
}
