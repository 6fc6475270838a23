package com.elverel.domain.licensing;

import java.util.Map;

/**
 * A capacity instrumenter that doesn't really count anything.
 */
class ServerCapacityInstrumenter implements ICapacityInstrumenter {

  /**
   * All three maps are ignored, so a call has no effect.
   */
  @Override
  public void instrument(final Map<LicensingRoleType, CapacityCounter> capacityLimits,
                         final Map<LicensingRoleType, Integer> usedCapacities,
                         final Map<LicensingRoleType, CapacityCounter> unusedCapacities) {

    // do nothing :)
  }
}
