/*
 * Constant names for metrics raised by the authorization code: a service prefix plus keys for
 * unexpected values and internal errors. Callers join them with dots into meter names, as
 * SiteRoleCapabilities does for an unknown site role.
 */
package com.elverel.domain.authorization;

/**
 * Metric keys for mismatches, failures or other critical checkpoints in the service.authorization package.
 */
public class InstrumentationKeys {
    /**
     * Leading segment of every composed meter name, so all of this package's counters group under
     * one prefix.
     */
    public static final String SERVICE_NAME = "service.authorization";

    public static final String UNEXPECTED_PERMISSION_VALUE = "unexpectedPermissionValue";
    public static final String UNEXPECTED_AUTHORIZABLE_TYPE = "unexpectedAuthorizableType";
    public static final String UNEXPECTED_SITE_ROLE = "unexpectedSiteRole";
    public static final String UNEXPECTED_CONTENT_TYPE = "unexpectedContentType";
    public static final String UNEXPECTED_TEMPLATE_TYPE = "unexpectedTemplateType";
    public static final String INTERNAL_SERVER_ERROR = "internalServerError";
    public static final String UNEXPECTED_SIZE_VALUE = "unexpectedSizeValue";

}
