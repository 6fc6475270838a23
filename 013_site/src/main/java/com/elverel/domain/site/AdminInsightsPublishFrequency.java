package com.elverel.domain.site;

/**
 * Each constant carries an integer id that fromId maps back to the constant.
 */
public enum AdminInsightsPublishFrequency {
    /** Daily Admin Insights publish*/
    DAILY(0),

    /** Weekly Admin Insights publish*/
    WEEKLY(1);

    /**
     * fromId matches on this id, so ids must stay unique. A duplicate would make the later
     * constant unreachable.
     */
    private final int m_id;

    /**
     * Constructor
     * @param id the id corresponding to the Admin Insights publish frequency
     */
    private AdminInsightsPublishFrequency(final int id) {
        m_id = id;
    }

    /**
     * @return the ID corresponding to the adminInsightsPublishFrequency.
     */
    public int getId() {
        return m_id;
    }

    /**
     * Gets the corresponding adminInsightsPublishFrequency Enum from its ID.
     * @param adminInsightsPublishFrequencyId ID
     * @return AdminInsightsPublishFrequency
     */
    public static AdminInsightsPublishFrequency fromId(
            final int adminInsightsPublishFrequencyId) {
        // This scans the two constants in order. fromId(1) returns WEEKLY, and an unknown id such
        // as 2 throws instead of falling back to a default.
        for (AdminInsightsPublishFrequency adminInsightsPublishFrequency : AdminInsightsPublishFrequency.values()) {
            if (adminInsightsPublishFrequencyId == adminInsightsPublishFrequency.getId()) {
                return adminInsightsPublishFrequency;
            }
        }
        throw new IllegalArgumentException ("Unrecognized admin insights publish frequency ID : " + adminInsightsPublishFrequencyId);
    }
}
