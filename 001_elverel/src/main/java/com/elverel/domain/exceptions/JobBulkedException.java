package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

/**
 * Thrown when a job has been bulked.
 */
public class JobBulkedException extends DomainException
{
    /**
     * Always uses the JOB_BULKED code; only the message varies.
     */
    public JobBulkedException(String msg)
    {
        super(CommonErrorCode.JOB_BULKED, msg);
    }
}
