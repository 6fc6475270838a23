/*
 * Unchecked exception that passes the message, status and cause to TableauRuntimeException and
 * keeps a detail text and an int code beside them, both fixed at construction and read back
 * through their getters.
 */
package com.elverel.domain.exception;

import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauRuntimeException;

/**
 * A publishing operation failed; carries a detail text and a numeric code.
 */
public class PublishingException extends TableauRuntimeException
{
    public PublishingException(String message, String details, int code, ServerStatusInfo serverStatusInfo,
        Throwable cause)
    {
        super(message, serverStatusInfo, cause);
        m_details = details;
        m_code = code;
    }

    public String getDetails()
    {
        return m_details;
    }

    public int getCode()
    {
        return m_code;
    }

    private final String m_details;
    private final int m_code;
}
