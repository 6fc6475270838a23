/*
 * Immutable holder of status data for a failure. The shorter constructors chain to the full one,
 * filling in a null service name and an empty metadata map when these are omitted.
 */
package com.elverel.server.status.reporting;

import java.util.Collections;
import java.util.Map;

/**
 * Error code, source and status of a failed operation, with the service that failed and extra
 * details.
 */
public class ServerStatusInfo
{
    public ServerStatusInfo(TableauErrorCode errorCode, TableauErrorSource errorSource, TableauStatusCode statusCode)
    {
        // Collections.emptyMap() is immutable, so callers must not write into the metadata map
        // returned for this form.
        this(errorCode, errorSource, statusCode, null, Collections.emptyMap());
    }

    public ServerStatusInfo(TableauErrorCode errorCode, TableauErrorSource errorSource, TableauStatusCode statusCode,
        Map<String, String> errorMetaData)
    {
        this(errorCode, errorSource, statusCode, null, errorMetaData);
    }

    public ServerStatusInfo(TableauErrorCode errorCode, TableauErrorSource errorSource, TableauStatusCode statusCode,
        String serviceName, Map<String, String> errorMetaData)
    {
        m_errorCode = errorCode;
        m_errorSource = errorSource;
        m_statusCode = statusCode;
        m_serviceName = serviceName;
        // The map is stored as given, without a copy, so later changes by the caller show through
        // getErrorMetaData.
        m_errorMetaData = errorMetaData;
    }

    public TableauErrorCode getErrorCode()
    {
        return m_errorCode;
    }

    public TableauErrorSource getErrorSource()
    {
        return m_errorSource;
    }

    public TableauStatusCode getStatusCode()
    {
        return m_statusCode;
    }

    /**
     * Null unless the five-argument constructor was given a name.
     */
    public String getServiceName()
    {
        return m_serviceName;
    }

    public Map<String, String> getErrorMetaData()
    {
        return m_errorMetaData;
    }

    private final TableauErrorCode m_errorCode;
    private final TableauErrorSource m_errorSource;
    private final TableauStatusCode m_statusCode;
    private final String m_serviceName;
    private final Map<String, String> m_errorMetaData;
}
