package com.elverel.domain.observers;

/**
 * Interface which encapsulates the behavior of any subclasses that "listen" for Content changes.
 *
 */
public interface IContentChangeObserver extends IObserver<IContentChangeMetadata>
{
    /**
     * Redeclared only to fix T as IContentChangeMetadata; the contract matches IObserver.notify.
     */
    @Override
    void notify(IContentChangeMetadata metadata);
}
