/*
 * Read-only view of a site: UUID id, server site id, URI, instance domain, SiteState,
 * version-history flag and a JSON string form.
 */
package com.elverel.domain.multiinstance;

import com.elverel.multiinstance.data.client.SiteState;

import java.util.UUID;

public interface ISite {
    public UUID getId();

    public String getServerSiteId();

    public String getUri();

    public String getInstanceDomain();

    public SiteState getState();

    public String toJsonString();

    public boolean getVersionHistoryEnabled();
}
