/*
 * Carries the details of a failed connection check out of publishing. The constructor stores the
 * connection attributes, exception type name and error list exactly as passed, under a fixed
 * message, and the getters return those same references.
 */
package com.elverel.domain.exception;

import java.util.List;
import java.util.Map;

/**
 * Thrown when a connection check fails during publishing.
 *
 */
public class PublishingConnectionCheckException extends PublishingException {
    private final Map<String, String> m_connectionAttrs;
    private final String m_exceptionTypeName;
    private final List<String> m_errors;

    public PublishingConnectionCheckException(final Map<String, String> connectionAttrs, final String exceptionTypeName, final List<String> errors) {
        super("Connection check failed");
        m_connectionAttrs = connectionAttrs;
        m_exceptionTypeName = exceptionTypeName;
        m_errors = errors;
    }

    public Map<String, String> getConnectionAttrs() {
        return m_connectionAttrs;
    }

    public String getExceptionTypeName() {
        return m_exceptionTypeName;
    }

    public List<String> getErrors() {
        return m_errors;
    }

    @Override
    public Integer getErrorCode() {
        // Every instance reports 111, whatever the stored errors or type name say.
        return 111;
    }
}
