// Stand-in for the outside service-status library: an error status raised by a service
// operation; the subclasses name the status.
package com.tableau.microservices.status.service;

public abstract class StatusException extends RuntimeException
{
    private final ErrorSource m_errorSource;
    private final String m_serviceName;
    private final String m_operationName;

    protected StatusException(ErrorSource errorSource, String serviceName, String operationName, String message)
    {
        super(message);
        m_errorSource = errorSource;
        m_serviceName = serviceName;
        m_operationName = operationName;
    }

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
