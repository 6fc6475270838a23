/*
 * Keeps a credential's named string values in a read-only copy; get wraps each found value as an
 * ISecret lambda and returns null for an absent name.
 */
package com.elverel.domain.credentials;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Named string values of a credential.
 */
public final class Secrets implements ISecrets {

    private final Map<String, String> m_values;

    private Secrets(Map<String, String> values) {
        // Copying first means later changes to the caller's map are not seen here.
        m_values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public static Secrets of(Map<String, String> values) {
        return new Secrets(values);
    }

    @Override
    public ISecret get(String name) {
        String value = m_values.get(name);
        return value == null ? null : () -> value;
    }

    Map<String, String> asMap() {
        return m_values;
    }
}
