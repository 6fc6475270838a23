package com.elverel.domain.licensing;

/**
 * The kinds of licensed cores: regular cores and Prep cores.
 */
public enum CoreType
{
    REGULAR,
    PREP
}
