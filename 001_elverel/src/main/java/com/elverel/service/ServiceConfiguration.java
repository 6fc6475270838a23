package com.elverel.service;

/**
 * The services of an installation that background jobs can depend on.
 */
public enum ServiceConfiguration {
    ALLEGRO,
    CACHESERVER,
    CONTENTEXPLORATION,
    DATASERVER,
    EXTRACTSERVICE,
    FILESTORE,
    FLOWPROCESSOR,
    GATEWAY,
    HYPER,
    INDEXANDSEARCHSERVER,
    LICENSESERVICE,
    MESSAGEBUS,
    METRICS,
    PGSQL,
    REMOTEAGENTSERVER,
    SEARCHSERVER,
    TDSSERVICE,
    VIZPORTAL,
    VIZQLSERVER
}
