/*
 * Unchecked base exception that pairs an optional IErrorCode with the message, status and cause
 * handed to TableauRuntimeException. Each shorter constructor forwards to the four-argument one,
 * filling null for whatever it omits. When no status was given, getServerStatusInfo builds one
 * from the error code and getErrorMetaData instead.
 */
package com.elverel.domain.exceptions;

import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.Collections;
import java.util.Map;

/**
 * Base of the unchecked domain exceptions: an error code, a message and, if given, the status to
 * report.
 */
public class DomainException extends TableauRuntimeException
{
    public DomainException()
    {
        // Everything is null here, so the fallback status then uses code 0.
        this(null, null, null, null);
    }

    public DomainException(IErrorCode errorCode)
    {
        this(errorCode, null, null, null);
    }

    public DomainException(IErrorCode errorCode, String message)
    {
        this(errorCode, message, null, null);
    }

    public DomainException(IErrorCode errorCode, Throwable cause)
    {
        this(errorCode, null, null, cause);
    }

    public DomainException(IErrorCode errorCode, String message, Throwable cause)
    {
        this(errorCode, message, null, cause);
    }

    public DomainException(IErrorCode errorCode, String message, ServerStatusInfo serverStatusInfo)
    {
        this(errorCode, message, serverStatusInfo, null);
    }

    public DomainException(IErrorCode errorCode, String message, ServerStatusInfo serverStatusInfo, Throwable cause)
    {
        super(message, serverStatusInfo, cause);
        m_errorCode = errorCode;
    }

    public IErrorCode getErrorCode()
    {
        return m_errorCode;
    }

    /**
     * Always empty here; a subclass that overrides it adds its entries to the fallback status
     * built when none was given.
     */
    public Map<String, String> getErrorMetaData()
    {
        return Collections.emptyMap();
    }

    /**
     * The status given at construction; without one, the error code under an unclassified, unknown
     * status.
     */
    @Override
    public ServerStatusInfo getServerStatusInfo()
    {
        ServerStatusInfo info = super.getServerStatusInfo();
        if (info != null)
        {
            return info;
        }
        // Built fresh on each call and never stored. For example, an error code reporting 5 with
        // no status at construction gives TableauErrorCode(5), NeedsClassification, UNKNOWN and
        // the metadata map; a null error code gives code 0.
        return new ServerStatusInfo(new TableauErrorCode(m_errorCode == null ? 0 : m_errorCode.getErrorCode()),
            TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN, getErrorMetaData());
    }

    private final IErrorCode m_errorCode;
}
