package com.elverel.domain.licensing;

import java.util.Arrays;
import java.util.List;

/**
 * Preferred core types for looking up a service resource pool, including fallback core types.
 */
public final class ServiceResourceCorePreferences
{
    /**
    * The ideal types to use to look for a ServiceResourcePool to satisfy generic core licenses.
    */
    public static final List<CoreType> GENERIC =
        Arrays.asList(CoreType.REGULAR);

    /**
     * The ideal types to use to look for a ServiceResourcePool to satisfy Prep core licenses.
     */
    public static final List<CoreType> PREP =
        Arrays.asList(CoreType.PREP, CoreType.REGULAR);

    /**
     * Private constructor to prevent instantiation.
     */
    private ServiceResourceCorePreferences()
    {
        // no-op
    }
}
