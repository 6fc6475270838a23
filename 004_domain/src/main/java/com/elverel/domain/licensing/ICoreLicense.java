package com.elverel.domain.licensing;

/**
 * The cores allocated to one machine.
 */
public interface ICoreLicense
{
    String getMachineIp();

    int getMachineCores();

    int getAllocatedCores();

    int getAllocatedPrepCores();
}
