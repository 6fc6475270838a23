// Stand-in for the outside service-status library: where an error came from.
package com.tableau.microservices.status.service;

public enum ErrorSource
{
    Client,
    Content,
    DataSource,
    System,
    Configuration
}
