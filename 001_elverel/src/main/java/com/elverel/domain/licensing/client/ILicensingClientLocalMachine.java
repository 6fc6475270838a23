package com.elverel.domain.licensing.client;

/**
 * Licensing facts about this machine.
 */
public interface ILicensingClientLocalMachine {
    int machineCores();
}
