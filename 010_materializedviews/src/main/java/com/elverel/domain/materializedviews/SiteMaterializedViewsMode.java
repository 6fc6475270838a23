/*
 * Maps the stored codes 0 to 5 to site acceleration modes, three deprecated ones and three
 * adaptive ones. fromName is the Jackson creator, so JSON strings are matched to constant names
 * after lowercasing. The fromValue overloads scan values() for a matching code, and a null Short
 * falls back to the default mode. The static helpers work on raw short codes without turning them
 * into constants.
 */
package com.elverel.domain.materializedviews;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum SiteMaterializedViewsMode {
    deprecated_disable(0),
    deprecated_enable_selective(1),
    deprecated_enable_all(2),
    adaptive_data_acceleration_default(3),
    adaptive_data_acceleration_admin_restricted(4),
    adaptive_data_acceleration_owner_allowed(5);

    private int m_value;

    SiteMaterializedViewsMode(int value) {
        m_value = value;
    }

    public int getValue() {
        return m_value;
    }

    @JsonCreator
    public static SiteMaterializedViewsMode fromName(String name) {
        // Lowercasing lets "ADAPTIVE_DATA_ACCELERATION_DEFAULT" match, and it uses the default
        // locale. A null name throws NullPointerException here, before the loop.
        name = name.toLowerCase();
        for (SiteMaterializedViewsMode s : SiteMaterializedViewsMode.values()) {
            if (s.name().equals(name)) {
                return s;
            }
        }
        // Any name that does not match throws, and the message shows the lowercased form.
        throw new IllegalArgumentException("tableau-materialized-views: invalid mode value " + name);
    }

    /**
     * A linear scan: for example, 4 gives adaptive_data_acceleration_admin_restricted, and 6
     * throws IllegalArgumentException.
     */
    public static SiteMaterializedViewsMode fromValue(int value) {
        for (SiteMaterializedViewsMode s : SiteMaterializedViewsMode.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        throw new IllegalArgumentException("tableau-materialized-views: invalid mode value " + value);
    }

    public static SiteMaterializedViewsMode fromValue(short value) {
        for (SiteMaterializedViewsMode s : SiteMaterializedViewsMode.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        throw new IllegalArgumentException("tableau-materialized-views: invalid mode value " + value);
    }

    /**
     * A null value gives code 3 instead of throwing; any other value is passed to the short
     * overload.
     */
    public static SiteMaterializedViewsMode fromValue(Short value) {
        if (value == null) {
            return adaptive_data_acceleration_default;
        }
        return fromValue(value.shortValue());
    }

    /**
     * Only code 5 gives true. Codes 0 to 4 give false, and so does any unknown code, without
     * throwing.
     */
    public static boolean canNonAdminsAccelerate(short materializedViewsMode) {
        if (isDeprecated(materializedViewsMode)) {
            return false;
        }

        return materializedViewsMode == adaptive_data_acceleration_owner_allowed.getValue();
    }

    private static boolean isDeprecated(short materializedViewsMode) {
        return (materializedViewsMode == deprecated_enable_selective.getValue() || materializedViewsMode ==
          deprecated_enable_all.getValue() || materializedViewsMode == deprecated_disable.getValue());
    }

    /**
     * Null gives the default (3), true gives owner_allowed (5), and false gives admin_restricted
     * (4).
     */
    public static SiteMaterializedViewsMode mapFromCanOwnerAccelerate(Boolean canOwnerAccelerate) {
        if (canOwnerAccelerate == null) {
            return adaptive_data_acceleration_default;
        }
        return canOwnerAccelerate ?
          adaptive_data_acceleration_owner_allowed :
          adaptive_data_acceleration_admin_restricted;
    }

}
