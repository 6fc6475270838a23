/*
 * Immutable pair of an error source and a status code. The constructor stores both references as
 * given, and the two getters return them unchanged.
 */
package com.elverel.domain.exception;

import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;

import org.springframework.lang.NonNull;

public final class TableauErrorInfo
{
    public TableauErrorInfo(TableauErrorSource errorSource, TableauStatusCode statusCode)
    {
        m_errorSource = errorSource;
        m_statusCode = statusCode;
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
     * NonNull only marks these fields for tooling, and the constructor above does not itself
     * reject null.
     */
    private @NonNull final TableauErrorSource m_errorSource;
    private @NonNull final TableauStatusCode m_statusCode;
}
