/*
 * Maps licensing roles to numeric ids, seat types, display names, a license requirement and a
 * capacity kind. It also converts site roles, role ids and other ILicensingRole objects into these
 * constants. A static id-to-role map, built once from values() when the class loads, backs every
 * id lookup. The three tiered roles also define a fixed spillover order, used when a role runs out
 * of capacity.
 */
package com.elverel.domain.licensing;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elverel.domain.user.ILicensingRole;
import com.elverel.domain.user.SiteRole;

import java.util.List;
import java.util.Map;

public enum LicensingRoleType implements ILicensingRole {

    /**
     * Constructor arguments run id, seat type, license required, capacity, name; so VIEWER's seat
     * type is Viewer and its name is Tier_Basic.
     */
    UNLICENSED(3, "Unlicensed", false, Capacity.UNDEFINED, "Unlicensed"),
    GUEST(4, "Guest", false, Capacity.LIMITED, "Guest"),
    SUPPORT(5, "Support", false, Capacity.UNDEFINED, "Support"),
    VIEWER(6, "Viewer", true, Capacity.LIMITED, "Tier_Basic"),
    EXPLORER(7, "Explorer", true, Capacity.LIMITED, "Tier_Interactor"),
    CREATOR(8, "creator", true, Capacity.LIMITED, "Tier_Author");

    private static final Map<Integer, LicensingRoleType> ID_TO_ROLE;

    static {
        // Guava's ImmutableMap builder fails on duplicate keys, so two constants sharing an id
        // would stop the class from loading.
        final ImmutableMap.Builder<Integer, LicensingRoleType> builder = ImmutableMap.builder();
        for (final LicensingRoleType roleType : LicensingRoleType.values()) {
            builder.put(roleType.getId(), roleType);
        }
        ID_TO_ROLE = builder.build();
    }

    private final int m_id;
    private final String m_seatType;
    private final String m_name;
    private final boolean m_requiresLicense;
    private final Capacity m_capacityLimit;

    /**
     * Ids outside 3 to 8 throw IllegalArgumentException rather than returning null; for example,
     * fromRoleId(2) throws.
     */
    public static LicensingRoleType fromRoleId(final int roleId) {
        if (!ID_TO_ROLE.containsKey(roleId)) {
            throw new IllegalArgumentException("Invalid role id: " + roleId);
        }
        return ID_TO_ROLE.get(roleId);
    }

    public static LicensingRoleType fromRole(final ILicensingRole licensingRole) {
        if (licensingRole instanceof LicensingRoleType) {
            return (LicensingRoleType) licensingRole;
        }
        // Other implementations are matched by id only; a null role throws from the getId call.
        return LicensingRoleType.fromRoleId(licensingRole.getId());
    }

    LicensingRoleType(final int id, final String seatType, final boolean requireLicense, final Capacity capacityLimit, final String name) {
        this.m_id = id;
        this.m_seatType = seatType;
        this.m_requiresLicense = requireLicense;
        this.m_capacityLimit = capacityLimit;
        this.m_name = name;
    }

    public static LicensingRoleType fromSiteRole(final SiteRole siteRole) {
        // A null siteRole throws NullPointerException from the switch; every site role not listed
        // here ends up as VIEWER.
        switch (siteRole) {
            case CREATOR:
            case SITE_ADMIN_CREATOR:
                return LicensingRoleType.CREATOR;
            case SITE_ADMIN_EXPLORER:
            case EXPLORER_CAN_PUBLISH:
                return LicensingRoleType.EXPLORER;
            default:
                // Fall through to Viewer.
                return VIEWER;
        }
    }

    @Override
    public int getId() {
        return m_id;
    }

    public String getSeatType() {
        return m_seatType;
    }

    @Override
    public String getName() {
        return m_name;
    }

    public boolean requiresLicense() {
        return m_requiresLicense;
    }

    public boolean hasCapacityLimit() {
        // UNLICENSED and SUPPORT are the only UNDEFINED constants, so only they return false here.
        return this.m_capacityLimit == Capacity.LIMITED;
    }

    public String getStrIdentifier() {
        // Returns the constant's Java name, such as CREATOR, which differs from the value of
        // getName, Tier_Author.
        return super.name();
    }

    public boolean isCreator() {
        return this == CREATOR;
    }

    /**
     * Returns an ordered list of roles that can backfill if there is a capacity error for the user role.
     *
     * @return - ordered list of related roles
     */
    public List<LicensingRoleType> getRelatedOrderedSpilloverRoles() {
        // Each tiered role gets the same list starting with CREATOR, so VIEWER's spillover begins
        // with the highest tier; the other roles spill over only to themselves.
        switch (this) {
            case CREATOR:
            case EXPLORER:
            case VIEWER: {
                final ImmutableList.Builder<LicensingRoleType> tieredRoles = ImmutableList.builder();
                tieredRoles.add(CREATOR);
                tieredRoles.add(EXPLORER);
                tieredRoles.add(VIEWER);

                return tieredRoles.build();
            }
            case GUEST:
            case SUPPORT:
            case UNLICENSED:
                return ImmutableList.of(this);
            // Reached only if a constant is added without a matching case above.
            default:
                throw new IllegalStateException("Unhandled case - " + this);
        }
    }

    private enum Capacity {
        /**
         * All licensing roles that have a finite capacity quantity.
         */
        LIMITED,

        /**
         * Roles like Unlicensed and Support which don't have a Capacity Quantity.
         */
        UNDEFINED
    }
}
