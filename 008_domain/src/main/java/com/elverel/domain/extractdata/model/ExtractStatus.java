package com.elverel.domain.extractdata.model;

import com.elverel.domain.exception.ExtractException;

public enum ExtractStatus
{
    NONE,           // error status
    UNRECOGNIZED,   // error status
    IN_PROGRESS,    // pending
    COMPLETED,
    FAILED,         // error status
    CANCELED,
    QUEUED;         // pending


    /**
     * Determines if a given extract run status is pending, failing on error statuses
     * @param status the status to check
     * @return true if the status is pending, false otherwise; an error is thrown for error statuses
     */
    public boolean isPending(ExtractStatus status)
    {
        // This checks only the argument and ignores the instance it is called on. A null argument
        // falls through and returns false. COMPLETED and CANCELED also return false.
        if (status == NONE || status == UNRECOGNIZED || status == FAILED)
        {
            throw new ExtractException(String.format("Extract error status: %s", status.toString()));
        }
        else
        {
            return (status == IN_PROGRESS || status == QUEUED);
        }
    }
}
