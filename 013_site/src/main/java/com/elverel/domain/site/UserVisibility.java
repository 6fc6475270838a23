package com.elverel.domain.site;

/**
 * An enumeration that represents whether users can see other users on a site.
 */
public enum UserVisibility {
    /**
     * fromId parses the ids and fromString parses the text. Both must stay unique across
     * constants.
     */
    FULL(0, "Full"),
    LIMITED(1, "Limited");

    private final int m_id;
    private final String m_text;

    private UserVisibility(final int id, final String text) {
        m_id = id;
        m_text = text;
    }

    /**
     * The id of this user-visibility value.
     *
     * @return id of this user-visibility value
     */
    public int getId() {
        return m_id;
    }

    /**
     * Returns the same text fromString accepts, so fromString(v.toString()) gives back v.
     */
    @Override
    public String toString() {
        return m_text;
    }

    /**
     * Builds a user visibility value from a supplied id.
     *
     * @param userVisibilityId The numeric id of the visibility value.
     * @return UserVisibility for that id.
     */
    public static UserVisibility fromId(final int userVisibilityId) {
        // An id outside the declared constants, for example 2, throws IllegalArgumentException.
        for (UserVisibility userVisibility : UserVisibility.values()) {
            if (userVisibilityId == userVisibility.getId()) {
                return userVisibility;
            }
        }
        throw new IllegalArgumentException("Unrecognized user visibility ID : " + userVisibilityId);
    }

    /**
     * Builds a user visibility value from a supplied string.
     *
     * @param userVisibilityString The text of the visibility value.
     * @return UserVisibility for that string.
     */
    public static UserVisibility fromString(final String userVisibilityString) {
        // Case-insensitive, so "limited" gives LIMITED. A null or unknown string throws
        // IllegalArgumentException.
        for (UserVisibility userVisibility : UserVisibility.values()) {
            if (userVisibility.m_text.equalsIgnoreCase(userVisibilityString)) {
                return userVisibility;
            }
        }
        throw new IllegalArgumentException("Unrecognized user visibility string : "
                + userVisibilityString);
    }
}
