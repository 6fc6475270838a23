// Stand-in for the outside multi-instance data client: a user known on several instances.
package com.elverel.multiinstance.data.client;

import java.util.Collection;

public interface IUser
{
    Collection<ISite> getSites();
}
