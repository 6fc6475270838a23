package com.elverel.domain.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.service.utils.ResultMapUtils;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for implementing the "core" licensing logic -- specifically,
 * what to do with these implicit licensing concepts, not what the rules are for doing
 * those things.
 */
final class LicensingModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicensingModel.class);

    private final ICapacityLimitFunction m_capacityLimit;
    private final IUsedCapacityFunction m_usedCapacity;
    private final IHasCoresSupplier m_hasCores;
    private final ICapacityInstrumenter m_capacityInstrumenter;
    private final EnumSet<Option> m_options;

    static final ImmutableMap<SiteRole, LicensingRoleType> SITE_ROLE_TO_LICENSING_ROLE =
            ImmutableMap.<SiteRole, LicensingRoleType>builder()
            .put(SiteRole.SITE_ADMIN_CREATOR, LicensingRoleType.CREATOR)
            .put(SiteRole.CREATOR, LicensingRoleType.CREATOR)
            .put(SiteRole.SITE_ADMIN_EXPLORER, LicensingRoleType.EXPLORER)
            .put(SiteRole.EXPLORER_CAN_PUBLISH, LicensingRoleType.EXPLORER)
            .put(SiteRole.EXPLORER, LicensingRoleType.EXPLORER)
            .put(SiteRole.VIEWER, LicensingRoleType.VIEWER)
            .put(SiteRole.SUPPORT_USER, LicensingRoleType.SUPPORT)
            .put(SiteRole.GUEST, LicensingRoleType.GUEST)
            .put(SiteRole.UNLICENSED, LicensingRoleType.UNLICENSED)
            .build();

    static final ImmutableSetMultimap<LicensingRoleType, SiteRole> LICENSING_ROLE_TO_SITE_ROLE;
    static final ImmutableSetMultimap<LicensingRoleType, SiteRole> LICENSING_ROLE_TO_SITE_ROLE_TO_UNLICENSE;
    static {
        ImmutableSetMultimap.Builder<LicensingRoleType, SiteRole> builder = ImmutableSetMultimap.builder();

        for (Map.Entry<SiteRole, LicensingRoleType> entry : LicensingModel.SITE_ROLE_TO_LICENSING_ROLE.entrySet()) {
            builder.put(entry.getValue(), entry.getKey());
        }

        LICENSING_ROLE_TO_SITE_ROLE = builder.build();
    }

    static {
        // Static initializers run in textual order. This block reads LICENSING_ROLE_TO_SITE_ROLE,
        // so it must stay after the block that builds it.
        ImmutableSetMultimap.Builder<LicensingRoleType, SiteRole> builder = ImmutableSetMultimap.builder();

        for (Map.Entry<SiteRole, LicensingRoleType> entry : LicensingModel.SITE_ROLE_TO_LICENSING_ROLE.entrySet()) {
            builder.put(entry.getValue(), entry.getKey());
        }

        // EXPLORER also includes the site roles that map to CREATOR
        builder.putAll(LicensingRoleType.EXPLORER, LICENSING_ROLE_TO_SITE_ROLE.get(LicensingRoleType.CREATOR));

        // Under EXPLORER this also holds SITE_ADMIN_CREATOR and CREATOR, so a search for explorer
        // users finds creators too.
        LICENSING_ROLE_TO_SITE_ROLE_TO_UNLICENSE = builder.build();
    }

    public enum Option {
        /**
         * Check capacity.
         */
        DEFAULT,
        /**
         * Disable capacity check. If set, all models pass through, otherwise capacity checks are done.
         */
        CAPACITY_CHECK_DISABLED,
        /**
         * Include author in users' capacity spillover. If set, users of that role include the author role in determining how much
         * capacity they have to allocate.
         */
        SPILLOVER_INCLUDES_AUTHOR,
        /**
         * Include basic users in explorer seat spillover. If set, users of that role include the basic role in determining how much
         * capacity they have to allocate.
         */
        SPILLOVER_INCLUDES_BASIC;

        /**
         * Both spillover options are always set. Only the capacity check switches between DEFAULT
         * and CAPACITY_CHECK_DISABLED.
         */
        public static EnumSet<Option> from(boolean capacityCheckEnabled) {
            return EnumSet.of(capacityCheckEnabled ? DEFAULT : CAPACITY_CHECK_DISABLED,
                              SPILLOVER_INCLUDES_AUTHOR,
                              SPILLOVER_INCLUDES_BASIC);
        }
    }

    /**
     * This function maps from a LicensingRoleType to the maximum number of users/seats for that role.
     */
    public interface ICapacityLimitFunction {
        CapacityCounter get(LicensingRoleType roleType);
    }

    /**
     * This function maps from a LicensingRoleType to the current capacity used of that role.
     */
    public interface IUsedCapacityFunction {
        Map<LicensingRoleType, Integer> batchGet(Set<LicensingRoleType> licensingRoleTypes);
    }

    /**
     * This supplier indicates if the server has cores.
     */
    public interface IHasCoresSupplier {
        /**
         * Returns whether the server has cores.
         */
        boolean get();
    }

    @VisibleForTesting
    LicensingModel(final ICapacityLimitFunction capacityLimit,
                                  final IUsedCapacityFunction usedCapacity,
                                  final IHasCoresSupplier hasCores,
                                  final ICapacityInstrumenter capacityInstrumenter) {
        // With no options, no spillover option is set, so CREATOR and VIEWER count only their own
        // seats.
        this(capacityLimit, usedCapacity, hasCores, capacityInstrumenter, EnumSet.noneOf(Option.class));
    }

    public LicensingModel(final ICapacityLimitFunction capacityLimit,
                          final IUsedCapacityFunction usedCapacity,
                          final IHasCoresSupplier hasCores,
                          final ICapacityInstrumenter capacityInstrumenter,
                          final EnumSet<Option> options) {
        m_capacityLimit = capacityLimit;
        m_usedCapacity = usedCapacity;
        m_hasCores = hasCores;
        m_capacityInstrumenter = capacityInstrumenter;
        // The option set is stored as passed, not copied. Later changes to it by the caller change
        // this model's behaviour.
        m_options = options;
    }

    /**
     * Calculates and returns the unused licenses for all of the given licensing roles in one batch. Since it does count
     * "spillover" licenses, this may or may not be the same value for the same licensing role between different input
     * sets.
     *
     * <p>Returns a map of all values for the keyset of the input set of licensing roles.</p>
     */
    public Map<LicensingRoleType, CapacityCounter> getUnusedCapacities(Set<LicensingRoleType> licensingRoles) {
        Map<LicensingRoleType, CapacityCounter> results = Maps.newHashMap();
        for (LicensingRoleType role : licensingRoles) {
            //skip ones we already computed
            if (!results.containsKey(role)) {
                // putAll can overwrite values stored by an earlier role's helper call, so the
                // result depends on the iteration order of the input set.
                results.putAll(getUnusedCapacitiesHelper(role));
            }
        }
        return ResultMapUtils.fillMissingKeys(results, licensingRoles, CapacityCounter.ZERO);
    }

    /**
     * Calculates and returns the unused license count for the given licensing role. Since it does count "spillover"
     * licenses, this may or may not be the same value for the same licensing role between different calls.
     *
     * @throws NullPointerException if the unused capacity map ends up not having the key at the point we query for it
     */
    public CapacityCounter getUnusedCapacity(LicensingRoleType licensingRole) {
        return Objects.requireNonNull(getUnusedCapacitiesHelper(licensingRole).get(licensingRole));
    }

    /**
     * Calculates and returns the unused license count for all of the given licensing role, assuming that the
     * {@code usedLicensingRole} is going to be used and removes it from the current count of used of that role. Since it
     * does count "spillover" licenses, this may or may not be the same value for the same licensing role.
     */
    public CapacityCounter getUnusedCapacity(LicensingRoleType licensingRole, LicensingRoleType usedLicensingRole) {
        // Lowers the used count of usedLicensingRole by one, because the user's current seat is
        // freed by the change. Example: 10 of 10 used becomes 9, which leaves 1 unused. The count
        // is unchanged if that role is not among the roles counted.
        IUsedCapacityFunction usedCapacityAdjusted = new AdjustedUsedFunction(m_usedCapacity, usedLicensingRole);
        // A new model is built for each call, so the adjustment never changes this instance's used
        // function.
        LicensingModel adjustedLicensingModel = new LicensingModel(
                m_capacityLimit, usedCapacityAdjusted, m_hasCores, m_capacityInstrumenter, m_options);
        return adjustedLicensingModel.getUnusedCapacity(licensingRole);
    }

    /**
     * Determines if there is capacity to change the licensing role type of a site user from
     * currentRoleType to newRoleType.
     */
    public boolean hasCapacity(
            LicensingRoleType currentRoleType,
            LicensingRoleType newRoleType) {
        // Roles without a limit return early here, because the helper rejects them with
        // IllegalArgumentException.
        if (!newRoleType.hasCapacityLimit()) {
            logHasCapacity(currentRoleType, newRoleType, true, "target licensing role type has no limits");
            return true;
        }
        // Sanity check.
        if (currentRoleType == LicensingRoleType.GUEST && newRoleType.requiresLicense()) {
            throw new IllegalStateException(String.format(
                    "reached an unanticipated state in hasCapacityToChangeRole with currentRoleType=%s and newRoleType=%s",
                    currentRoleType, newRoleType));
        }

        CapacityCounter capacityLimit = getUnusedCapacity(newRoleType, currentRoleType);
        // True only if at least one seat is still free after the current seat is released.
        boolean hasCapacity = capacityLimit.greaterThan(0);
        logHasCapacity(
                currentRoleType,
                newRoleType,
                hasCapacity,
                "new licensing role has unused capacity of " + capacityLimit);
        return hasCapacity;
    }

    /**
     * Return the least valuable LicensingRole that matches the given SiteRole.
     */
    public static LicensingRoleType getRequiredLicensingRole(final SiteRole siteRole) {
        // Returns null for a site role with no entry in the map.
        return SITE_ROLE_TO_LICENSING_ROLE.get(siteRole);
    }

    /**
     * Return the least valuable LicensingRole that matches the list of SiteRoles.
     */
    public static LicensingRoleType getRequiredLicensingRole(final Collection<SiteRole> siteRoles) {
        // Starting at UNLICENSED means an empty collection yields UNLICENSED. On equal rank the
        // earlier role is kept.
        SiteRole maxLicensingRankSiteRole = SiteRole.UNLICENSED;
        for (SiteRole siteRole: siteRoles) {
            if (maxLicensingRankSiteRole.compareLicensingRank(siteRole) < 0) {
                maxLicensingRankSiteRole = siteRole;
            }
        }
        return getRequiredLicensingRole(maxLicensingRankSiteRole);
    }

    public static Set<SiteRole> getSiteRolesForLicensingRole(final LicensingRoleType licensingRole) {
        // Guava multimaps return an empty set for a key with no entries, never null.
        return LICENSING_ROLE_TO_SITE_ROLE.get(licensingRole);
    }

    /**
     * Gets site roles including for the input role, including all the higher roles which translate to the licensing role though they
     * do not usually.
     *
     * <p>We do this mostly for unlicensing throughout a licensed transaction.</p>
     */
    public static Set<SiteRole> getSiteRolesForLicensingRoleIncludingHigherRoles(final LicensingRoleType licensingRole) {
        return LICENSING_ROLE_TO_SITE_ROLE_TO_UNLICENSE.get(licensingRole);
    }

    /**
     * Ordered ranking of licensing roles for checking for capacity and reserving capacity itself.   We should try to
     * reserve the most constrained capacity first.
     *
     * <p>This is intended for use with {@link LicensingRoleType#hasCapacityLimit()}.</p>
     */
    public List<LicensingRoleType> getDeactivatableLicensingRoles() {
        // This fixed order puts the most constrained capacity first. Callers reserve in this
        // order.
        return ImmutableList.of(LicensingRoleType.CREATOR, LicensingRoleType.EXPLORER, LicensingRoleType.VIEWER);
    }

    /**
     * Returns whether the role is unlimited under a core license.
     */
    public static boolean isUnlimitedIfCoreLicense(LicensingRoleType role) {
        // CREATOR is not in this set, so it stays limited even under a core license.
        return (LicensingRoleType.EXPLORER == role)
                || (LicensingRoleType.VIEWER == role);
    }

    /**
     * This is the key method of this model. It translates various licensing roles at or below the given role level into
     * a numerical unused capacity values.
     *
     * <p>This method does not support roles without a capacity limit.</p>
     */
    private Map<LicensingRoleType, CapacityCounter> getUnusedCapacitiesHelper(LicensingRoleType licensingRole) {
        // Calculate capacities available to this user.
        Preconditions.checkArgument(licensingRole.hasCapacityLimit(),
                licensingRole + " has no defined number of unused license or no capacity limit by definition and thus we should not be checking unused capacity.");

        final Map<LicensingRoleType, CapacityCounter> retVal;
        // When disabled, only the requested role is returned, as UNLIMITED. Limits and used counts
        // are not queried, and the instrumenter is not called.
        if (m_options.contains(Option.CAPACITY_CHECK_DISABLED)) {
            retVal = ImmutableMap.of(licensingRole, CapacityCounter.UNLIMITED);
        } else {
            // this list has order
            List<LicensingRoleType> licensingRoles = getRelatedOrderedSpilloverRoles(licensingRole);
            Map<LicensingRoleType, CapacityCounter> limitMap = getCapacityLimits(licensingRoles);
            Map<LicensingRoleType, Integer> usedMap = getUsedCapacities(ImmutableSet.copyOf(licensingRoles));
            Map<LicensingRoleType, CapacityCounter> baseUnusedCapacities = getBaseUnusedCapacities(licensingRoles, limitMap, usedMap);
            // Position i holds the headroom of role i in the spillover order, and both steps below
            // depend on that order.
            CapacityCounter[] base = getMapValuesAndSort(baseUnusedCapacities, licensingRoles);

            // Borrowing has to run before spillover, so only capacity left after all deficits are
            // covered is passed forward.
            borrowCapacities(base);
            spilloverExtraCapacities(base);

            retVal = ResultMapUtils.toMap(licensingRoles, base);

            LOGGER.info("Unused capacities: {}", retVal);
            // Instrumentation failures are logged and ignored, so reporting can never block the
            // capacity answer.
            try {
                m_capacityInstrumenter.instrument(limitMap, usedMap, retVal);
            } catch (Exception e) {
                LOGGER.warn("Error instrumenting capacity info. Warn and continue.", e);
            }
        }
        return retVal;
    }

    public static int sum(Collection<Integer> integerValues) {
        // An empty collection gives 0. The int total wraps on overflow, and a null element throws
        // NullPointerException on unboxing.
        int sum = 0;
        for (Integer value : integerValues) {
            sum = sum + value;
        }
        return sum;
    }

    private List<LicensingRoleType> getRelatedOrderedSpilloverRoles(LicensingRoleType licensingRole) {
        // Without the matching option, CREATOR and VIEWER count only their own seats. Other roles
        // drop CREATOR and VIEWER from their spillover lists.
        if (licensingRole == LicensingRoleType.CREATOR && !m_options.contains(Option.SPILLOVER_INCLUDES_AUTHOR)) {
            return ImmutableList.of(LicensingRoleType.CREATOR);
        } else if (licensingRole == LicensingRoleType.VIEWER && !m_options.contains(Option.SPILLOVER_INCLUDES_BASIC)) {
            return ImmutableList.of(LicensingRoleType.VIEWER);
        } else {
            List<LicensingRoleType> spilloverRoles = Lists.newArrayList(licensingRole.getRelatedOrderedSpilloverRoles());
            if (!m_options.contains(Option.SPILLOVER_INCLUDES_AUTHOR)) {
                spilloverRoles.remove(LicensingRoleType.CREATOR);
            }
            if (!m_options.contains(Option.SPILLOVER_INCLUDES_BASIC)) {
                spilloverRoles.remove(LicensingRoleType.VIEWER);
            }
            // The order of this list is the borrowing and spillover order used by the helper.
            return ImmutableList.copyOf(spilloverRoles);
        }
    }

    private Map<LicensingRoleType, CapacityCounter> getCapacityLimits(Collection<LicensingRoleType> spilloverRoles) {
        // Collectors.toMap throws IllegalStateException if a role repeats. The limit function must
        // not return null for any role.
        return spilloverRoles.stream().collect(Collectors.toMap(Function.identity(),
                r -> getCapacityLimit(r)));
    }

    private CapacityCounter getCapacityLimit(LicensingRoleType r) {
        CapacityCounter capacityLimit = m_capacityLimit.get(r);
        return Objects.requireNonNull(capacityLimit);
    }

    private Map<LicensingRoleType, Integer> getUsedCapacities(Set<LicensingRoleType> spilloverRoles) {
        // The function must return every requested role, and extra keys are allowed. A missing
        // role throws IllegalStateException, which names the missing ones.
        Map<LicensingRoleType, Integer> usedMap = m_usedCapacity.batchGet(spilloverRoles);
        // should always return ALL the values for the licensing types we check
        if (!usedMap.keySet().containsAll(spilloverRoles)) {
            throw new IllegalStateException("UsedCapacity function must return a value for each requested value, but did not return a value for: " + Sets.difference(spilloverRoles, usedMap.keySet()));
        }
        return usedMap;
    }

    private Map<LicensingRoleType, CapacityCounter> getBaseUnusedCapacities(final List<LicensingRoleType> spilloverRoles,
                                                                           final Map<LicensingRoleType, CapacityCounter> limitMap,
                                                                           final Map<LicensingRoleType, Integer> usedMap) {
        Map<LicensingRoleType, CapacityCounter> baseCapacities = Maps.newHashMapWithExpectedSize(spilloverRoles.size());

        for (LicensingRoleType role : spilloverRoles) {
            CapacityCounter capacityLimit = Objects.requireNonNull(limitMap.get(role));
            int usedCapacity = Objects.requireNonNull(usedMap.get(role));
            // For an adjusted model, the used function's toString reports the one-seat deduction.
            LOGGER.info("Base capacity info for {}: {}: {}, {}: {}", role, m_capacityLimit.toString(), capacityLimit, m_usedCapacity.toString(), usedCapacity);
            // Headroom is negative when use exceeds the limit. Example: limit 10 with 12 used
            // gives -2.
            CapacityCounter headroom = capacityLimit.minus(usedCapacity);
            baseCapacities.put(role, headroom);
        }
        return baseCapacities;
    }


    /**
     * Settles over-use in spillover order. A negative entry borrows from positive entries earlier
     * in the array, nearest first, until its deficit is gone or no lender is left. Later entries
     * never lend to earlier ones. Example: [5, -3, 2] becomes [2, 0, 2].
     */
    private void borrowCapacities(CapacityCounter[] base) {
        for (int borrower = 0; borrower < base.length; borrower++) {
            for (int lender = borrower - 1; (base[borrower].isNegative() && lender >= 0); lender--) {
                if (base[lender].isPositive()) {
                    CapacityCounter unused = base[lender];
                    CapacityCounter needed = base[borrower].abs();
                    CapacityCounter borrowed = CapacityCounter.min(needed, unused);
                    base[lender] = base[lender].minus(borrowed);
                    base[borrower] = base[borrower].plus(borrowed);
                }
            }
        }
    }

    /**
     * Passes each positive leftover forward to the next entry only. Because it runs front to back,
     * leftovers add up along the chain, and the lender keeps its own value. Example: [2, 0, 2]
     * becomes [2, 2, 4]. A negative entry stops the chain: [0, -2, 1] stays as it is.
     */
    private void spilloverExtraCapacities(CapacityCounter[] base) {
        for (int lender = 0; lender < base.length; lender++) {
            CapacityCounter maybeExtra = base[lender];
            int borrower = lender + 1;
            if (maybeExtra.isPositive() && (borrower < base.length)) {
                base[borrower] = base[borrower].plus(maybeExtra);
            }
        }
    }

    private static <K> CapacityCounter[] getMapValuesAndSort(Map<K, CapacityCounter> map, List<K> ordering) {
        CapacityCounter[] base = new CapacityCounter[map.size()];
        for (int i = 0; i < ordering.size(); i++) {
            // Only roles named in the ordering are placed, and they are placed in list order.
            base[i] = map.get(ordering.get(i));
        }
        return base;
    }

    private static void logHasCapacity(LicensingRoleType currentRoleType, LicensingRoleType newRoleType, boolean result,
                                       String reason) {
        LOGGER.info("Server {} change from licensing role {} to {} because {}", result ? "can" : "cannot",
                currentRoleType, newRoleType, reason);
    }

    private final static class AdjustedUsedFunction implements IUsedCapacityFunction {
        private final IUsedCapacityFunction m_delegate;
        private final LicensingRoleType m_usedLicensingRole;

        private AdjustedUsedFunction(IUsedCapacityFunction usedCapacity, LicensingRoleType usedLicensingRole) {
            m_delegate = usedCapacity;
            m_usedLicensingRole = usedLicensingRole;
        }

        @Override
        public Map<LicensingRoleType, Integer> batchGet(Set<LicensingRoleType> licensingRoles) {
            // Applies the adjustment to every batch, so all roles in one calculation see the same
            // deducted seat.
            return decrementEntryIfPresent(m_delegate.batchGet(licensingRoles), m_usedLicensingRole);
        }

        @Override
        public String toString() {
            return m_delegate.toString() + " assumming 1 " + m_usedLicensingRole + " is deducted";
        }

        private static <K> Map<K, Integer> decrementEntryIfPresent(Map<K, Integer> map, K key) {
            ImmutableMap.Builder<K, Integer> copy = ImmutableMap.builder();
            for (final Map.Entry<K, Integer> e : map.entrySet()) {
                if (Objects.equals(key, e.getKey())) {
                    // A role with 0 used becomes -1 here, which adds one seat of headroom.
                    copy.put(key, e.getValue() - 1);
                } else {
                    copy.put(e);
                }
            }
            // The result is immutable, and keys the delegate did not return stay absent.
            return copy.build();
        }
    }

}
