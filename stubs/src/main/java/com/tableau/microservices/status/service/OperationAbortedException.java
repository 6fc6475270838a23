// Stand-in for the outside service-status library: one error status of a service operation.
package com.tableau.microservices.status.service;

public class OperationAbortedException extends StatusException
{
}
