package com.elverel.server.status.reporting;

/**
 * Where an error comes from.
 */
public enum TableauErrorSource
{
    NeedsClassification,
    System,
    Client,
    Content,
    Configuration,
    DataSource
}
