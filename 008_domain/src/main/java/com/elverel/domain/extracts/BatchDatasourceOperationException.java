/*
 * Groups several failures, keyed by an integer id, under one error code, and appends each
 * failure's message to the base message.
 */
package com.elverel.domain.extracts;

import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.server.exception.TableauServerException;

import java.util.Collections;
import java.util.Map;

/**
 * An exception that is thrown when a wrapping exception contains many exceptions.
 */
public class BatchDatasourceOperationException extends TableauServerException
{
    private final Map<Integer, Throwable> m_exps;

    public BatchDatasourceOperationException(IErrorCode errorCode, String message, Map<Integer, Throwable> exps)
    {
        // Only a map with exactly one failure sets a cause; with zero, two or more, the cause is
        // null and the failures are reached through getExceptions.
        super(errorCode, message, exps.size() == 1 ? exps.values().iterator().next() : null);
        m_exps = Collections.unmodifiableMap(exps);
    }

    @Override
    public String getMessage()
    {
        StringBuilder sb = new StringBuilder(super.getMessage());
        // For example, base "Batch failed" with {3: "timeout"} gives "Batch failed\n\t3: timeout",
        // in the map's iteration order.
        m_exps.forEach((id, exp) -> sb.append("\n\t").append(id).append(": ").append(exp.getMessage()));
        return sb.toString();
    }

    public Map<Integer, Throwable> getExceptions()
    {
        return m_exps;
    }
}
