/*
 * Observer contract whose notify method receives site change metadata.
 */
package com.elverel.domain.site.service.observers;

import com.elverel.domain.observers.IObserver;

public interface ISiteChangesObserver extends IObserver<ISiteChangeMetadata> {
    @Override
    void notify(ISiteChangeMetadata metaData);
}
