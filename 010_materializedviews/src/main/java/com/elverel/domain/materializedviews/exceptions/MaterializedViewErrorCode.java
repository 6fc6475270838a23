/*
 * Lists the materialized-view failure kinds, each tied to a fixed numeric code that getErrorCode
 * exposes through IErrorCode.
 */
package com.elverel.domain.materializedviews.exceptions;

import com.elverel.domain.exceptions.IErrorCode;

public enum MaterializedViewErrorCode implements IErrorCode{

    CREATE_MATERIALIZED_VIEW_FAILED(320000),
    SITE_IS_NOT_ENABLED_FOR_MATERIALIZED_VIEWS(320001),
    MATERIALIZED_VIEWS_FEATURE_DISABLED(320003),
    WORKBOOK_HAS_NO_EMBEDDED_EXTRACTS(320004),
    ENCRYPTED_EXTRACTS_NOT_SUPPORTED(320005),
    WORKBOOK_NOT_FOUND(320006),
    SITE_IS_NOT_ACTIVE(320007),
    TASKS_NOT_ALLOWED_FOR_EXTRACTS_ONLY_WORKBOOK(320008),
    OBJECT_NOT_ENABLED(320009),
    SCHEDULE_INTERVAL_TOO_SMALL(320010),
    LIVE_DATASOURCE_NOT_SUPPORTED(320011),
    INVALID_PARAMETERS(320012),
    /**
     * This 320002 entry sits out of numeric order, so ordinal() and code order differ; code that
     * needs the number should use getErrorCode.
     */
    SCHEDULE_INTERVAL_LARGER_THAN_DATA_REFRESH_RATE(320002),
    MISSING_CREDENTIAL(320013),
    WORKBOOK_HAS_NO_ACCELERATION_TASKS(320014),
    SHEET_LIMIT_REACHED(320015),
    CONTAINS_ADMIN_DISALLOWED_SHEETS(320016),
    DATA_FRESHNESS_INTERVAL_TOO_SHORT(320017),
    MISSING_SITE_SHEET_LIMIT_SETTING(320018),
    SITE_SHEET_LIMIT_SETTING_TOO_LOW(320019);

    /**
     * Each code is fixed when its constant is created, so callers can rely on the number staying
     * the same.
     */
    private final int m_errorCode;

    MaterializedViewErrorCode(int errorCode) {
        m_errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return m_errorCode;
    }
}
