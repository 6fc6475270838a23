// Stand-in for the outside service-status client library: an error reported by a remote service.
package com.tableau.microservices.status.client;

public class RemoteResourceAlreadyExistsException extends RuntimeException
{
    public RemoteResourceAlreadyExistsException(String message)
    {
        super(message);
    }
}
