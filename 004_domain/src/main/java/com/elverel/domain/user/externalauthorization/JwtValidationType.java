package com.elverel.domain.user.externalauthorization;

/**
 * This is the key under which the factory registers and selects each strategy.
 */
public enum JwtValidationType {

    // EAS Authentication
    EAS,
    // Connected Apps Authentication
    CONNECTED_APPS
}
