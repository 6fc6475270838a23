package com.elverel.domain.user.service.observers;

/**
 * Types of users' change
 */
public enum UserChangeTypes
{
    /**
     * Values returned by IUserChangeMetadata.getActionType, naming which kind of change happened.
     */
    CREATE,
    UPDATE,
    DELETE,
}
