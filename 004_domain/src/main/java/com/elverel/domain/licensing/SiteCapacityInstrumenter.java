package com.elverel.domain.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.domain.site.ISite;
import com.elverel.instrumentation.Instrumentation;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Samples a site-wide over-capacity flag and one flag per tier, and warns with the site name and
 * URL namespace whenever a flag is 1.
 */
class SiteCapacityInstrumenter implements ICapacityInstrumenter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SiteCapacityInstrumenter.class);

    private final ISite m_site;

    /**
     * Ctor
     *
     * @param site      Site used for passing site attributes to the logger.
     */
    public SiteCapacityInstrumenter(ISite site) {
        m_site = site;
    }

    @Override
    public void instrument(
        Map<LicensingRoleType, CapacityCounter> capacityLimits,
        Map<LicensingRoleType, Integer> usedCapacities,
        Map<LicensingRoleType, CapacityCounter> unusedCapacities)
    {
        // site capacity instrument
        CapacityCounter totalCapacityLimit = CapacityCounter.sum(capacityLimits.values());
        // Used capacities are plain ints, while limits are CapacityCounter values that may be
        // infinite.
        int totalUsedCapacity = LicensingModel.sum(usedCapacities.values());
        // infinite total capacity does not return any value even if 1 tier is over capacity
        int siteOverCapacityValue = computeSiteOverCapacityMetric(totalUsedCapacity, totalCapacityLimit);
        // The sample is emitted on every run, including 0, so the metric always gets a value.
        Instrumentation.sample("service.licensingModel.siteOverCapacity", siteOverCapacityValue);
        if (siteOverCapacityValue != 0) {
            LOGGER.warn(
                "Site Over Capacity Detected: {} ({}); totalUsedCapacity: {}, totalCapacityLimit: {}",
                m_site.getName(),
                m_site.getUrlNamespace(),
                totalUsedCapacity,
                totalCapacityLimit
            );
        }

        // <licensingRoleType> tier capacity instrument
        for (LicensingRoleType licensingRoleType : capacityLimits.keySet()) {
            // NOTE: unusedCapacities may contain spillover
            CapacityCounter tierUnusedCapacity = unusedCapacities.get(licensingRoleType);
            // Metric name per tier, e.g. "service.licensingModel.tierOverCapacity." plus the role
            // type's name.
            final String tierOverCapacityMetric = "service.licensingModel.tierOverCapacity." + licensingRoleType.getName();
            // unusedCapacities needs an entry for every key in capacityLimits, or this call fails
            // on null.
            int tierOverCapacityValue = computeTierOverCapacityMetric(tierUnusedCapacity);
            Instrumentation.sample(tierOverCapacityMetric, tierOverCapacityValue);
            if (tierOverCapacityValue != 0) {
                // Unboxing requires usedCapacities to hold an entry for every tier that reaches
                // this warning.
                int tierUsedCapacity = usedCapacities.get(licensingRoleType);
                CapacityCounter tierCapacityLimit = capacityLimits.get(licensingRoleType);
                LOGGER.warn(
                    "Tier {} Over Capacity Detected: {} ({}); usedCapacity: {}, unusedCapacity(includes spillover): {}, tierCapacityLimit: {}",
                    licensingRoleType.getName(),
                    m_site.getName(),
                    m_site.getUrlNamespace(),
                    tierUsedCapacity,
                    tierUnusedCapacity,
                    tierCapacityLimit
                );
            }
        }
    }

    /**
     * Compute whether the site is over capacity where a capacity of {@link CapacityCounter#INFINITE_CAPACITY} is treated as infinite.
     *
     * @param totalUsedCapacity     Total used capacity for this site.
     * @param totalCapacityLimit    Total capacity limit for this site. (This is not per tier)
     * @return      Boolean expressed as an integer where 1 represents a site that is over capacity and 0 representing a status of not over capacity.
     */
    @VisibleForTesting
    int computeSiteOverCapacityMetric(int totalUsedCapacity, CapacityCounter totalCapacityLimit) {
        // With a limit of 10, a used total of 10 gives 0 and 11 gives 1, so only a strict excess
        // counts.
        return totalCapacityLimit.lessThan(totalUsedCapacity) ? 1 : 0;
    }

    /**
     * Compute whether the tier is over capacity where a capacity of {@link CapacityCounter#INFINITE_CAPACITY} is treated as infinite.
     *
     * @param tierUnusedCapacity    Total unused capacity for this tier including spillover capacity.
     * @return      Boolean expressed as an integer where 1 represents a tier that is over capacity and 0 representing a status of not over capacity.
     */
    @VisibleForTesting
    int computeTierOverCapacityMetric(CapacityCounter tierUnusedCapacity) {
        // Only a negative unused value marks the tier as over capacity. Exactly 0 left is not
        // over, and spillover included in the value can keep a tier from being flagged.
        return tierUnusedCapacity.lessThan(0) ? 1 : 0;
    }
}
