package com.elverel.domain.user.exceptions.errorcodes;

import com.elverel.domain.exceptions.IErrorCode;

/**
 * Error codes for group related errors. Note: Error codes numbers should be in
 * the range 20000 - 29999
 * 
 * 
 */
public enum GroupErrorCode implements IErrorCode
{
    /**
     * Group name cannot be null or empty
     */
    GROUP_NULL_OR_EMPTY_NAME( 20000 ),

    /**
     * More than one group has matching name
     */
    GROUP_AMBIGUOUS_NAME_SEARCH( 20001 ),

    /**
     * The group cannot be deleted.
     */
    GROUP_CANNOT_BE_DELETED( 20002 ),

    /**
     * The group membership update is invalid.
     */
    INVALID_GROUP_MEMBERSHIP_UPDATE( 20003 ),

    /**
     * The grant license mode is invalid.
     */
    INVALID_GRANT_LICENSE_MODE( 20004 ),

    /**
     * The minimum site role parameter is invalid.
     */
    INVALID_MINIMUM_SITE_ROLE( 20005 );

    /**
     * Set once by the constructor and returned unchanged by getErrorCode.
     */
    private int m_errorCode;

    /**
     * Numbers must stay unique and inside 20000 to 29999. The current entries run 20000 to 20005
     * without gaps, so the next free number is 20006.
     */
    private GroupErrorCode( int errorCode )
    {
        m_errorCode = errorCode;
    }

    /**
     * Reports the number given in the entry, for example 20003 for
     * INVALID_GROUP_MEMBERSHIP_UPDATE.
     */
    @Override
    public int getErrorCode()
    {
        return m_errorCode;
    }

}
