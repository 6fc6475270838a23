package com.elverel.domain.user.service.observers;

import com.elverel.domain.observers.IObserver;

/**
 * Observer of user changes; each notification carries one IUserChangeMetadata payload.
 */
public interface IUserChangesObserver extends IObserver<IUserChangeMetadata>
{
    /**
     * Receives a notification about a user change
     *
     * @param payload change's metadata
     */
    @Override
    void notify(IUserChangeMetadata payload);
}
