package com.elverel.domain.site.errorcodes;

import com.elverel.domain.exceptions.IErrorCode;

/**
 * Error codes for Site domain object.
 *
 */
public enum SiteErrorCode implements IErrorCode
{
    /** Throw this error if the site cannot be updated because its name is null or empty string. */
    SITE_NAME_NULL(70000),
    /**
     * Codes run one apart from 70000 with no gaps. SITE_NAME_ALREADY_EXISTS, the sixth constant,
     * is therefore 70005.
     */
    SITE_QUOTA_WITHOUT_CONTENT_ADMIN(70001),
    SITE_INVALID_QUOTA(70002),
    SITE_INVALID_QUOTA_GREATER_THAN_LICENSE_LIMIT(70003),
    SITE_INVALID_SUBSCRIPTION_ADDRESS(70004),
    SITE_NAME_ALREADY_EXISTS(70005),
    SITE_NULL_OR_EMPTY_SITE_IDS(70006),
    SITE_CANNOT_ENABLE_SUBSCRIPTIONS_WHEN_SERVER_DISABLED(70007),
    CANNOT_CHANGE_DEFAULT_SITE_URL_NAMESPACE(70008),
    CANNOT_SUSPEND_DEFAULT_SITE(70009),
    /** The site name length cannot exceed the VARCHAR field length in the DB.*/
    SITE_NAME_TOO_LONG(70010),
    SITE_URL_NAME_TOO_LONG(70011),
    CANNOT_DELETE_DEFAULT_SITE(70012),
    SITE_STORAGE_QUOTA_LOWER_THAN_STORAGE_USED(70013),
    SITE_INVALID_LUID(70014),
    SITE_LUID_ALREADY_EXISTS(70015),
    SITE_INVALID_CONTENT_VERSION_LIMIT(70016),
    SITE_URL_NAMESPACE_ALREADY_EXISTS(70017),
    /** Enabling Guest Access is not allowed on non-Explorer sites or in subadmin mode **/
    SITE_GUEST_ACCESS_CANNOT_BE_SET(70018),
    /** The query 'getSiteByName' for cross-site queries is only supported on Cloud mode for internal usage. */
    EXTERNAL_SITE_LOOKUP_UNSUPPORTED(70019),
    /** Site license capacity counts cannot be negative, and must sum to site's user count **/
    SITE_INVALID_SITE_LICENSE_CAPACITY(70020),
    /** Site license capacity counts should always be set together with user quota **/
    CANNOT_UPDATE_SITE_CAPACITIES_TO_NULL(70021),
    /** The combination of user quota and site user license capacity is allowed when the distribution of users is whitelisted for internal purposes */
    /** This code is only used for Cloud mode */
    SITE_INVALID_USER_QUOTA_SITE_CAPACITY_COMBINATION_ONLINE(70022),
    /** Site license capacity counts must sum to site's user count **/
    /** This code is only used for Cloud mode */
    SITE_CAPACITIES_DO_NOT_SUM_TO_USER_QUOTA(70023),

    /** RBAC - Creator Entitlements - Cloud mode does not support multi-role users **/
    WRONG_CONTENT_ADMIN_MODE_FOR_ONLINE(70024),

    SITE_INVALID_PERSONAL_SPACE_STORAGE_QUOTA(70025),
    
    /** If site is ineligible for run now */
    SITE_RUN_NOW_DISABLED(70026),

    /** On-premise: Site creator, explorer or viewer capacity exceeds server limit */
    SITE_QUOTA_GREATER_THAN_SERVER_LICENSE_CAPACITY(70027),

    /** On-premise: invalid combination of user quota and site capacities **/
    SITE_INVALID_USER_QUOTA_SITE_CAPACITY_COMBINATION_ON_PREMISE(70028),

    /** Time Zone Scheduling - Validation of Time Zone IDs */
    INVALID_TIME_ZONE(70029),

    /** Invalid auto suspend refresh inactivity window in days for a site. */
    INVALID_AUTO_SUSPEND_REFRESH_INACTIVITY_WINDOW(70030),

    /** Site Alias: if site is ineligible for run now of linked tasks */
    SITE_LINKED_TASKS_RUN_NOW_DISABLED(70031),
    /**
     * This semicolon ends the constant list. A new code goes above it and takes the next free
     * number, 70032, so that no two constants share a code.
     */
    ;

    /**
     * Set only once, by the constructor, from the number written beside each constant.
     */
    private int m_errorCode;
    
    private SiteErrorCode(int errorCode)
    {
        m_errorCode = errorCode;
    }
    
    /**
     * Returns the number given at declaration, for example 70013 for
     * SITE_STORAGE_QUOTA_LOWER_THAN_STORAGE_USED.
     */
    public int getErrorCode()
    {
        return m_errorCode;
    }
}
