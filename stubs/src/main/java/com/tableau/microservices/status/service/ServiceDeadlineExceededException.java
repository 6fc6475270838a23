// Stand-in for the outside service-status library: one error status of a service operation.
package com.tableau.microservices.status.service;

public class ServiceDeadlineExceededException extends StatusException
{
    public ServiceDeadlineExceededException(ErrorSource errorSource, String serviceName, String operationName, String message)
    {
        super(errorSource, serviceName, operationName, message);
    }
}
