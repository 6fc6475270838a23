package com.elverel.domain.user;

/**
 * The outcome of an operation on a site user.
 */
public interface IUserOperationResult
{
    IUser getUser();
}
