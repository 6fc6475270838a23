/*
 * Lists license capability names as bare constants, with no ids, fields or methods of their own.
 */
package com.elverel.domain.licensing;

public enum LicenseCapabilityFlag {
    LOGINBASEDLICENSEMANAGEMENT,
    KEYMANAGEMENT,
    POWERTOOLSSERVER,
    POWERTOOLSDEPLOYMENT,
    EXTERNALREPOSITORY,
    FILESTORENODEROLE,
    BACKGROUNDERNODEROLE,
    DATACATALOG,
    TABLEAUPREPCONDUCTOR,
    DATAMANAGEMENTBUNDLE,
    FLOWSENABLED,
    RESOURCEGOVERNANCE,
    MANATEE
}
