package com.elverel.crypto.secrets;

import java.util.Set;

public interface IProtectedSecretUpgrader {

    Set<ProtectionAlgorithm> getUpgradableAlgorithms();

    ProtectionStatus getStatus(String protectedValue);

    /**
     * @return the value protected with the current algorithm, or null when it cannot be upgraded
     */
    String upgrade(String protectedValue);
}
