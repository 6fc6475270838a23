package com.elverel.domain.user;

/**
 * The outcome of an operation on a system user.
 */
public interface ISystemUserOperationResult
{
}
