/*
 * Describes one site change for observers: its kind, the acting user, and optional before and
 * after site states.
 */
package com.elverel.domain.site.service.observers;

import com.elverel.domain.site.ISite;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Optional;

public interface ISiteChangeMetadata {

    SiteChangeTypes getActionType();

    IAuthenticatedUser getActor();

    Optional<ISite> getNewSiteState();

    Optional<ISite> getOldSiteState();
}
