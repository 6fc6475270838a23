// Stand-in for the outside multi-instance data client. No implementation is provided: without
// the optional bean the callers skip sites on other instances.
package com.elverel.multiinstance.data.client;

public interface IMultiInstanceDataClient
{
    IUser getUser(String authUserId);
}
