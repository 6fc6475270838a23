package com.elverel.domain.user.service.observers;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.auth.SiteUserAuthSetting;

import java.util.Optional;

/**
 * User change metadata
 */
public interface IUserChangeMetadata
{
    /**
     * Gets the action type
     *
     * @return action type
     */
    UserChangeTypes getActionType();

    /**
     * Gets the action result code
     *
     * @return action result code
     */
    UserActionResultCode getActionResultCode();

    /**
     * Gets the actor who performed the action
     *
     * @return actor
     */
    IAuthenticatedUser getActor();

    /**
     * Get new state of the user
     *
     * @return new state of the user
     */
    Optional<IUser> getNewUserState();

    /**
     * Get old state of the user
     *
     * @return old state of the user
     */
    Optional<IUser> getOldUserState();

    /**
     * Gets the site user auth setting
     */
    Optional<SiteUserAuthSetting> getAuthSetting();

    /**
     * Gets the site LUID
     */
    String getSiteLuid();

    IUserChangeMetadata immutableVersion();
}
