// Stand-in for the outside service-status library: an error status raised by a service
// operation; the subclasses name the status.
package com.tableau.microservices.status.service;

public abstract class StatusException extends RuntimeException
{
    private ErrorSource m_errorSource;
    private String m_serviceName;
    private String m_operationName;

    public ErrorSource getErrorSource()
    {
        return m_errorSource;
    }

    public String getServiceName()
    {
        return m_serviceName;
    }

    public String getOperationName()
    {
        return m_operationName;
    }
}
