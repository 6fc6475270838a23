/*
 * Exception for an exceeded throttle limit, made only through forMetricAndRetry because the
 * constructor is private. The factory raises the retry delay to at least one second. The
 * constructor then builds the message from metric and delay, and keeps both for the getters and
 * the retryAfter metadata.
 */
package com.elverel.domain.exceptions;

import com.google.common.collect.ImmutableMap;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.server.exception.TableauServerException;

import java.time.Duration;
import java.util.Map;

/**
 * Used when a throttle limit is exceeded.
 */
public final class ThrottledApiException extends TableauServerException
{
    public static ThrottledApiException forMetricAndRetry(final String metric, final Duration retryAfter)
    {
        return new ThrottledApiException(metric, adjustRetry(retryAfter));
    }

    /**
     * Any delay under one second, including zero or negative, becomes one second. So 500 ms turns
     * into 1 s while 3 s stays 3 s, and the whole-second value shown never reads 0.
     */
    private static Duration adjustRetry(final Duration retryAfter)
    {
        if (retryAfter.compareTo(Duration.ofSeconds(1)) < 0)
        {
            return Duration.ofSeconds(1);
        }
        else
        {
            return retryAfter;
        }
    }

    private ThrottledApiException(final String metric, final Duration retryAfter)
    {
        super(CommonErrorCode.TOO_MANY_REQUESTS, buildMessage(metric, retryAfter));

        m_metric = metric;
        m_retryAfter = retryAfter;
    }

    private static String buildMessage(String metric, Duration retryAfter)
    {
        // getSeconds drops the fraction, so a delay of 2.7 s reads as "2 second(s)".
        return "Too many requests for metric " + metric + ". Please retry after "
            + retryAfter.getSeconds() + " second(s).";
    }

    @Override
    public Map<String, String> getErrorMetaData()
    {
        return ImmutableMap.of("retryAfter", String.valueOf(m_retryAfter.getSeconds()));
    }

    public String getMetric()
    {
        return m_metric;
    }

    public Duration getRetryAfter()
    {
        return m_retryAfter;
    }

    private final String m_metric;
    private final Duration m_retryAfter;
}
