/*
 * Carries the result of a datasource precheck: a warning description plus four flags. All five
 * values are set once in the constructor and are only read back through getters.
 */
package com.elverel.domain.content;

import com.elverel.domain.LocalizableStringDetails;

/**
 * A simple class to hold the result data from precheckDatasource().
 */
public class DatasourcePrecheckResultData {
    /**
     * Stored as given with no null check, so getWarningMessageDetails can return null.
     */
    private LocalizableStringDetails m_warningMessageDetails;
    private boolean m_publishable;
    private boolean m_extractRequired;
    private boolean m_credentialsRequired;
    private boolean m_schedulable;

    /**
     * The four booleans are positional, and swapping two of them still compiles. Callers must keep
     * the order publishable, extractRequired, credentialsRequired, schedulable.
     */
    public DatasourcePrecheckResultData(LocalizableStringDetails warningMessageDetails, boolean publishable, boolean extractRequired, boolean credentialsRequired, boolean schedulable) {
        m_warningMessageDetails = warningMessageDetails;
        m_publishable = publishable;
        m_extractRequired = extractRequired;
        m_credentialsRequired = credentialsRequired;
        m_schedulable = schedulable;
    }

    public LocalizableStringDetails getWarningMessageDetails() {
        return m_warningMessageDetails;
    }

    public boolean isPublishable() {
        return m_publishable;
    }

    public boolean isExtractRequired() {
        return m_extractRequired;
    }

    public boolean isCredentialsRequired() {
        return m_credentialsRequired;
    }

    public boolean isSchedulable() {
        return m_schedulable;
    }
}
