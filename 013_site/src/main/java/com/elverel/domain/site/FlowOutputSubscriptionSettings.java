/*
 * Holds three nullable flags for flow output subscriptions: whether they are on, whether data may
 * go in the email body, and whether data may go as an attachment. Each flag has its own getter and
 * setter, and no flag is checked against another.
 */
package com.elverel.domain.site;

public class FlowOutputSubscriptionSettings {
    /**
     * Boolean wrappers let each flag be null, meaning unset, so a caller unboxing a getter result
     * into boolean must handle null first.
     */
    private Boolean m_flowOutputSubscriptionsEnabled;
    private Boolean m_flowOutputSubscriptionsDataInEmailBodyEnabled;
    private Boolean m_flowOutputSubscriptionsDataAsEmailAttachmentEnabled;

    /**
     * The no-argument constructor leaves all three flags null, and only code in this package can
     * call it before filling the flags through the setters.
     */
    FlowOutputSubscriptionSettings() {};

    public FlowOutputSubscriptionSettings(Boolean flowOutputSubscriptionsEnabled,
                                          Boolean flowOutputSubscriptionsDataInEmailBodyEnabled,
                                          Boolean flowOutputSubscriptionsDataAsEmailAttachmentEnabled) {
        this.m_flowOutputSubscriptionsEnabled = flowOutputSubscriptionsEnabled;
        this.m_flowOutputSubscriptionsDataInEmailBodyEnabled = flowOutputSubscriptionsDataInEmailBodyEnabled;
        this.m_flowOutputSubscriptionsDataAsEmailAttachmentEnabled = flowOutputSubscriptionsDataAsEmailAttachmentEnabled;
    }

    public Boolean isFlowOutputSubscriptionsEnabled() {
        return m_flowOutputSubscriptionsEnabled;
    }

    public void setFlowOutputSubscriptionsEnabled(Boolean flowOutputSubscriptionsEnabled) {
        this.m_flowOutputSubscriptionsEnabled = flowOutputSubscriptionsEnabled;
    }

    public Boolean isFlowOutputSubscriptionsDataInEmailBodyEnabled() {
        return m_flowOutputSubscriptionsDataInEmailBodyEnabled;
    }

    public void setFlowOutputSubscriptionsDataInEmailBodyEnabled(Boolean flowOutputSubscriptionsDataInEmailBodyEnabled) {
        this.m_flowOutputSubscriptionsDataInEmailBodyEnabled = flowOutputSubscriptionsDataInEmailBodyEnabled;
    }

    public Boolean isFlowOutputSubscriptionsDataAsEmailAttachmentEnabled() {return m_flowOutputSubscriptionsDataAsEmailAttachmentEnabled;}

    public void setFlowOutputSubscriptionsDataAsEmailAttachmentEnabled(Boolean flowOutputSubscriptionsDataAsEmailAttachmentEnabled) {
        this.m_flowOutputSubscriptionsDataAsEmailAttachmentEnabled = flowOutputSubscriptionsDataAsEmailAttachmentEnabled;
    }
}
