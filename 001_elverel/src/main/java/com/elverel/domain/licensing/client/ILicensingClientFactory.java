/*
 * Supplies the client read-only, admin read-only and admin modifier licensing interfaces.
 */
package com.elverel.domain.licensing.client;

public interface ILicensingClientFactory {
    ILicensingClientReadOnly getClientReadOnlyInstance();

    ILicensingAdminReadOnly getAdminReadOnlyInstance();

    ILicensingAdminModifier getAdminModifierInstance();
}
