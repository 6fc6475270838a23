package com.elverel.domain.user;

/**
 * The outcome of changing a server user's membership of one site.
 */
public interface IUpdateSiteMembershipOperationResult
{
}
