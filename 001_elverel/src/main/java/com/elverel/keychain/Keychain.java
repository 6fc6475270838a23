package com.elverel.keychain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.TreeMap;

/**
 * A user's saved credentials, by name. A new keychain is empty.
 */
public class Keychain {

    private final Map<String, String> m_entries = new TreeMap<>();

    /**
     * The keychain serialized as JSON.
     */
    public String getString() {
        try {
            return new ObjectMapper().writeValueAsString(m_entries);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
