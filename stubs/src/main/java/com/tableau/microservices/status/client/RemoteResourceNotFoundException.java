// Stand-in for the outside service-status client library: an error reported by a remote service.
package com.tableau.microservices.status.client;

public class RemoteResourceNotFoundException extends RuntimeException
{
    public RemoteResourceNotFoundException(String message)
    {
        super(message);
    }
}
