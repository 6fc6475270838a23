package com.elverel.domain.licensing.client;

/**
 * Every licensing view served by the local licence library.
 */
public interface IServerProductKeyService extends ILicensingClientReadOnly, ILicensingAdminModifier, ILicensingAdminReadOnly,
        ILicensingClientLblm, ILicensingClientRegistration, ILicensingClientLocalMachine {
}
