/*
 * Hook that receives, per licensing role, the capacity limits, the used counts and the unused
 * counters; DisableCapacityInstrumenter implements it as a no-op.
 */
package com.elverel.domain.licensing;

import java.util.Map;

interface ICapacityInstrumenter
{
    void instrument(Map<LicensingRoleType, CapacityCounter> capacityLimits, Map<LicensingRoleType, Integer> usedCapacities,
                    Map<LicensingRoleType, CapacityCounter> unusedCapacities);
}
