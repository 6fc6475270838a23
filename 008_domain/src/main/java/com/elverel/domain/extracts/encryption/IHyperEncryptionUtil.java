package com.elverel.domain.extracts.encryption;

import com.tableau.keymanagement.keys.IKey;

/**
 * Has one abstract method, so a lambda or method reference can implement it.
 */
public interface IHyperEncryptionUtil {

    /**
     * Format a hyper-compatible connection string property for the provided encryption key.
     *
     * @return a hyper-compatible connection string property for the provided encryption key.
     */
    String formatEncryptionKeyConnectionProperty(IKey keyMaterial);
}
