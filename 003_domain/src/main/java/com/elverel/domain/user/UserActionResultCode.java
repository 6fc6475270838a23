/*
 * Lists the outcomes of user-management actions, each carrying a fixed int in value.
 */
package com.elverel.domain.user;

// The int values group similar results together into separate ranges.
// Not every number is assigned, so gaps are fine.
public enum UserActionResultCode
{
    /**
     * NO_CHANGE and IGNORED take 0 and 1, below the ranges used for the specific outcomes that
     * follow.
     */
    NO_CHANGE(0),
    IGNORED(1),
  
    SYSTEM_USER_CREATED(10),
    SYSTEM_USER_DELETED(11),
    SITE_USER_CREATED(12),
    SITE_USER_DELETED(13),
    SITE_USER_UNLICENSED(14),
    SITE_USER_NOT_DELETED(15),
  
    USER_EMAIL_UPDATED(20),
    USER_DISPLAY_NAME_UPDATED(21),
  
    SITE_ROLE_ASSIGNED(30),
    SITE_ROLE_NOT_CHANGED_INSUFFICIENT_LICENSES(31),
    SITE_ROLE_NOT_CHANGED_SITE_USER_QUOTA(32),
  
    ADMIN_STATUS_GIVEN(40),
    ADMIN_STATUS_REMOVED(41),
    ADMIN_STATUS_NOT_SET_INSUFFICIENT_LICENSES(42),
  
    SITE_ROLE_IGNORED(50),
    ADMIN_STATUS_CAPPED(51),
    ADMIN_STATUS_PARAMETER_IGNORED_PROMOTING_SELF(52),
  
    SPECIFIED_EMAIL_IGNORED(53),
    SPECIFIED_DISPLAY_NAME_IGNORED(54),
    WRONG_PARAMS_FOR_ADMIN(55),
  
    USER_PASSWORD_UPDATED(58),

    WRONG_PARAMS_FOR_AUTHOR(59),
  
    WRONG_PARAMS_FOR_BASIC(60),
  
    USER_FORCED_PASSWORD_UPDATE(61),
    USER_RESET_LOGIN_RATE_LIMITING(62),
  
    USER_NOT_DELETED_AS_ALL_USERS_GROUP_IS_LUL(63),
  
    /**
     * The semicolon ends the constant list so that the constructor and field can follow.
     */
    SYSTEM_USER_IDENTITY_CREATED(64);
  
    /**
     * The number is set here and does not depend on declaration order, so reordering constants
     * changes ordinal() but not value.
     */
    UserActionResultCode(int value) {
        this.value = value;
    }
  
    public final int value;
}
