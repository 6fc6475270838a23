package com.elverel.domain.extracts.dataupdate.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.domain.extracts.dataupdate.HyperDataUpdateJobParams;

public final class HyperDataUpdateJobParamsSerializer {

    /**
     * Serializes a {@link HyperDataUpdateJobParams} to JSON.
     *
     * @return json representation of {@link HyperDataUpdateJobParams}
     * @throws RuntimeException if there's an error in generating the JSON
     */
    public static String serializeHyperDataUpdateJobParams(HyperDataUpdateJobParams params) {
        // A new ObjectMapper is built on every call, so no mapper state carries over between
        // calls.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            // The checked JsonProcessingException is wrapped so callers need no throws clause. The
            // cause is kept for diagnosis.
            throw new RuntimeException(e);
        }
    }

    public static HyperDataUpdateJobParams deserializeHyperDataUpdateJobParams(String paramsJson) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Malformed or mismatched JSON surfaces as a RuntimeException whose cause is the
            // Jackson error.
            return mapper.readValue(paramsJson, HyperDataUpdateJobParams.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
