/*
 * Exposes a CoreLicense entity through ICoreLicense, turning its nullable Integer counts into
 * ints.
 */
package com.elverel.domain.licensing;

import java.util.Optional;

/**
 * Base core licence implementation
 *
 */

public class CoreLicenseImpl implements ICoreLicense
{
    private final CoreLicense m_entity;

    /**
     * Constructor
     * @param entity
     */
    public CoreLicenseImpl( final CoreLicense entity )
    {
        m_entity = entity;
    }

    @Override
    public String getMachineIp()
    {
        return m_entity.getMachineIp();
    }

    @Override
    public int getMachineCores()
    {
        // A null count, such as a column never set, reads as 0, so callers never unbox null.
        return Optional.ofNullable( m_entity.getMachineCores() ).orElse( 0 );
    }

    @Override
    public int getAllocatedCores()
    {
        return Optional.ofNullable( m_entity.getAllocatedCores() ).orElse( 0 );
    }

    @Override
    public int getAllocatedPrepCores()
    {
        return Optional.ofNullable( m_entity.getAllocatedPrepCores() ).orElse( 0 );
    }
}
