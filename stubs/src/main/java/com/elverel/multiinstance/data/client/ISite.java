// Stand-in for the outside multi-instance data client: a site on another instance.
package com.elverel.multiinstance.data.client;

public interface ISite
{
    String getName();

    String getUri();

    SiteState getState();

    String getServerSiteId();

    String getLuid();
}
