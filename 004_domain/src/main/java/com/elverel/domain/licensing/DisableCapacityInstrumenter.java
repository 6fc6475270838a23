/*
 * Implements the capacity instrumenter with an empty body, so all three maps pass through
 * untouched and nothing is recorded.
 */
package com.elverel.domain.licensing;

import java.util.Map;

class DisableCapacityInstrumenter implements ICapacityInstrumenter
{
    @Override
    public void instrument(Map<LicensingRoleType, CapacityCounter> capacityLimits, Map<LicensingRoleType, Integer> usedCapacities,
                           Map<LicensingRoleType, CapacityCounter> unusedCapacities)
    {
    }
}
