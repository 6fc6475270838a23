package com.elverel.domain.licensing.client;

/**
 * Base of the admin read-only views that run on a machine with a local licensing client.
 */
public abstract class LicensingAdminReadOnlyBase implements ILicensingAdminReadOnly {
    protected abstract ILicensingClientLocalMachine getLicensingClientLocalMachine();
}
