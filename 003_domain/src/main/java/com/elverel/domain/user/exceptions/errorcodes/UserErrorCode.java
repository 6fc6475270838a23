package com.elverel.domain.user.exceptions.errorcodes;

import com.elverel.domain.exceptions.IErrorCode;

/**
 * Error codes for user and group related errors. Note: Error codes numbers
 * should be in the range 10000 - 19999
 * 
 * 
 */
public enum UserErrorCode implements IErrorCode
{
    /**
     * Groups must contain some non whitespace characters.
     */
    USER_GROUP_INVALID_NAME( 10001 ),

    /**
     * The domain name is invalid.
     */
    USER_DOMAIN_INVALID_NAME( 10002 ),

    /**
     * Group names must be unique. Inserting two groups with the same name is
     * caught by an exception with this error code.
     */
    USER_GROUP_WITH_NAME_ALREADY_EXISTS( 10003 ),

    /**
     * A CSV parameter is not text.
     */
    USER_CSV_PARAM_NOT_TEXT( 10004 ),

    /**
     * A user CSV parameter is too long.
     */
    USER_CSV_PARAMETER_TOO_LONG( 10005 ),

    /**
     * The system groups should not be renamed.
     */
    USER_CANNOT_RENAME_SYSTEM_GROUP( 10007 ),

    /**
     * The group cannot be renamed on the server because it is not a local
     * group.
     */
    USER_CANNOT_RENAME_NON_LOCAL_GROUP( 10008 ),

    /**
     * Your site doesn't have enough of a particular type of license to perform
     * this action.
     */
    USER_INSUFFICIENT_LICENSES( 10009 ),

    /**
     * Emails must be valid email addresses when set on a user.
     */
    USER_INVALID_EMAIL_ADDRESS( 10011 ),

    /**
     * Another system user with the email address already exists in the
     * system.
     */
    USER_SYSTEM_USER_WITH_EMAIL_ADDRESS_ALREADY_EXISTS( 10012 ),

    /**
     * Indicates an update to group membership where both group ids and user
     * ids are set
     */
    USER_OVERLAPPED_GROUPID_IN_UPDATE( 10013 ),

    /**
     * Indicates that the all users group is already present on the site.
     */
    USER_ALL_USERS_GROUP_ALREADY_EXISTS( 10014 ),

    /**
     * Indicates that the guest user exists already
     */
    USER_GUEST_ALREADY_EXISTS( 10015 ),

    /**
     * The user cannot be created automatically.
     */
    USER_CANNOT_AUTOCREATE_USER( 10016 ),

    /**
     * Invalid Password
     */
    USER_INVALID_PASSWORD( 10017 ),

    /**
     * The friendly name cannot be updated.
     */
    USER_CANNOT_UPDATE_FRIENDLY_NAME( 10019 ),

    /**
     * The username is invalid.
     */
    USER_INVALID_USER_NAME( 10020 ),

    /**
     * The user already exists.
     */
    USER_ALREADY_EXISTS( 10021 ),

    /**
     * Indicates an update to site membership where both site ids and user
     * ids are set
     */
    USER_OVERLAPPED_SITEID_IN_UPDATE( 10022 ),

    /**
     * This operation is not supported on a guest.
     */
    USER_NOT_SUPPORTED_GUEST_OPERATION( 10023 ),

    /**
     * This operation is not supported on an administrator.
     */
    USER_NOT_SUPPORTED_ADMIN_OPERATION( 10024 ),

    /**
     * This operation is not supported on a self site membership.
     */
    USER_NOT_SUPPORTED_SELF_OPERATION( 10025 ),

    /**
     * The friendly name is invalid.
     */
    USER_INVALID_FRIENDLY_NAME( 10026 ),

    /**
     * The site role specified is invalid.
     */
    USER_INVALID_SITE_ROLE( 10027 ),

    /**
     * The log in attempt failed because the user doesn't have a site licence
     */
    USER_LOGIN_FAILED_UNLICENSED_ON_SITE( 10028 ),

    /**
     * Login failed because the site is suspended.
     */
    USER_LOGIN_FAILED_SUSPENDED_SITE( 10029 ),

    /**
     * Login failed because the site is locked.
     */
    USER_LOGIN_FAILED_LOCKED_SITE( 10030 ),

    /**
     * Log in as a guest failed to occur
     */
    USER_GUEST_LOGIN_FAILED( 10031 ),

    /**
     * Password parameters are missing.
     */
    USER_MISSING_PASSWORD_PARAMETERS( 10032 ),

    /**
     * This type cannot be favorited.
     */
    USER_CANNOT_FAVORITE_TYPE( 10033 ),

    /**
     * The user cannot be switched to the support user.
     */
    CANNOT_SWITCH_USER_TO_SUPPORT_USER( 10034 ),

    /**
     * The user cannot be switched from the support user.
     */
    CANNOT_SWITCH_USER_FROM_SUPPORT_USER( 10035 ),

    /**
     * The Support user does not own their own content and it cannot be set.
     */
    SUPPORT_USERS_OWN_CONTENT( 10036 ),

    /**
     * You cannot delete a system user with associated users.
     */
    USER_CANNOT_DELETE_SYSTEM_USER_WITH_ASSOCIATED_USERS( 10040 ),

    /**
     * Each row must have a username
     */
    USER_CSV_MISSING_USERNAME( 10050 ),

    /**
     * CSV contains an invalid admin level
     */
    USER_CSV_INVALID_ADMIN_LEVEL( 10051 ),

    /**
     * CSV contains an invalid license level
     */
    USER_CSV_INVALID_LICENSE( 10052 ),

    /**
     * CSV contains an invalid publisher setting
     */
    USER_CSV_INVALID_PUBLISHER( 10053 ),

    /**
     * A CSV row is missing a password.
     */
    USER_CSV_MISSING_PASSWORD( 10054 ),

    /**
     * When passwords are present but not identical
     */
    USER_CSV_PASSWORD_MISMATCH( 10055 ),

    /**
     * Indicates that your site quota will be exceeded if this user is added to
     * the site.
     */
    USER_INSUFFICIENT_SITE_QUOTA( 10057 ),

    /**
     * The minimum site role cannot be updated for groups that are not from
     * Active Directory.
     */
    USER_CANNOT_UPDATE_MINIMUM_SITE_ROLE_NON_AD_GROUP( 10058 ),

    /**
     * OpenID bad config exception
     */
    USER_OPEN_ID_BAD_CONFIG( 10059 ),

    /**
     * OpenID IDP not reachable exception
     */
    USER_OPEN_ID_IDP_NOT_REACHABLE( 10060 ),

    /**
     * OpenID user not found exception
     */
    USER_OPEN_ID_USER_NOT_FOUND( 10061 ),

    /**
     * OpenID conflicting user accounts
     */
    USER_OPEN_ID_CONFLICTING_USER_ACCOUNT( 10062 ),

    /**
     * Cannot delete a system admin who owns content/datasources/etc without
     * transferring ownership
     */
    USER_SYSTEM_ADMIN_OWNS_CONTENT_ON_SITE_CANNOT_BE_DELETED( 10063 ),

    /**
     * The target user must be a system administrator.
     */
    USER_TARGET_MUST_BE_SYSTEM_ADMIN( 10064 ),

    /**
     * The user has no email address set.
     */
    USER_NO_EMAIL_SET( 10065 ),

    /**
     * The token for a password reset is not a valid guid.
     */
    USER_INVALID_GUID_FOR_PASSWORD_RESET_TOKEN( 10066 ),

    /**
     * The token for a password reset is invalid.
     */
    USER_INVALID_PASSWORD_RESET_TOKEN( 10067 ),

    /**
     * The token for a password reset has expired.
     */
    USER_PASSWORD_RESET_TOKEN_EXPIRED( 10068 ),

    /**
     * The requested image could not be found.
     */
    USER_IMAGE_NOT_FOUND( 10069 ),

    /**
     * The file has an unexpected filename extension.
     */
    USER_CSV_UNEXPECTED_FILENAME_EXTENSION( 10070 ),

    /**
     * The CSV file size exceeds the limit.
     */
    USER_CSV_FILESIZE_EXCEEDS_LIMIT( 10071 ),

    /**
     * CSV contains too many errors to report
     */
    USER_CSV_TOO_MANY_ERRORS( 10072 ),

    /**
     * User passwords must conform to all password policies.
     */
    USER_PASSWORD_NOT_RESPECTING_POLICIES( 10073 ),

    /**
     * The user must reset the password.
     */
    MUST_RESET_PASSWORD( 10074 ),

    /**
     * Password validation attempt is blocked due to too many failed
     * attempts
     */
    PASSWORD_VALIDATION_ATTEMPT_REJECTED( 10075 ),

    /**
     * The specified account is blocked.
     */
    ACCOUNT_IS_BLOCKED( 10076 ),

    /**
     * The user's password could not be updated successfully.
     */
    PASSWORD_NOT_UPDATED( 10077 ),

    /**
     * Querying a user was denied because of limited user visibility.
     */
    QUERY_USER_DENIED_BECAUSE_OF_LIMITED_USER_VISIBILITY( 10078 ),

    /**
     * User cannot have a site role lower than the highest minimum site role of
     * its groups
     */
    USER_CANNOT_HAVE_SITE_ROLE_LOWER_THAN_HIGHEST_MINIMUM_LUL_GROUP_ROLE( 10079 ),

    /**
     * The JWT is malformed
     */

    JWT_TOKEN_MALFORMED( 10080 ),

    /**
     * The IDP metadata could not be retrieved
     */
    COULD_NOT_RETRIEVE_IDP_METADATA( 10081 ),

    /**
     * The authorization server issuer was not specified.
     */
    AUTHORIZATION_SERVER_ISSUER_NOT_SPECIFIED( 10082 ),

    /**
     * Bad JWT
     */
    BAD_JWT( 10083 ),

    /**
     * The JWT could not be parsed
     */
    JWT_PARSE_ERROR( 10084 ),

    /**
     * Could not fetch the JWT keys set
     */
    COULD_NOT_FETCH_JWT_KEYS( 10085 ),

    /**
     * There was an error signing the JSON with a key
     */
    JSON_SIGNING_EXCEPTION( 10086 ),

    /**
     * The JWS algorithm is not currently allowed to be used to sign JWTs
     */
    BLOCKLISTED_JWS_ALGORITHM_USED_TO_SIGN( 10087 ),

    /**
     * RSA Key Size is invalid
     */
    RSA_KEY_SIZE_INVALID( 10088 ),

    /**
     * The Connected App was not found
     */
    CONNECTED_APP_NOT_FOUND( 10089 ),

    /**
     * The Connected App is disabled
     */
    CONNECTED_APP_DISABLED( 10090 ),

    /**
     * The JWT ID (jti) has already been used.
     */
    JTI_ALREADY_USED( 10091 ),

    /**
     * The authentication setting is invalid.
     */
    USER_INVALID_AUTHENTICATION_SETTING( 10093 );

    /**
     * Set once by the constructor and returned unchanged by getErrorCode.
     */
    private int m_errorCode;

    /**
     * Numbers must stay unique and inside 10000 to 19999. The list has gaps, for example 10006,
     * 10010, 10018, 10037 to 10039, 10041 to 10049, 10056 and 10092 are absent, so a new number
     * has to be checked against every entry rather than taken as the last plus one.
     */
    private UserErrorCode( int errorCode )
    {
        m_errorCode = errorCode;
    }

    /**
     * Reports the number given in the entry, for example 10017 for USER_INVALID_PASSWORD, the code
     * InvalidPasswordException always carries.
     */
    @Override
    public int getErrorCode()
    {
        return m_errorCode;
    }

}
