// Stand-in for the outside multi-instance data client: the state of a site.
package com.elverel.multiinstance.data.client;

public enum SiteState
{
    ACTIVE,
    SUSPENDED,
    MIGRATING,
    DELETED
}
