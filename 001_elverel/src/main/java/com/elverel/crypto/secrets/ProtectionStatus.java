package com.elverel.crypto.secrets;

public enum ProtectionStatus {
    CURRENT,
    UPGRADABLE,
    NOT_UPGRADABLE,
    INVALID
}
