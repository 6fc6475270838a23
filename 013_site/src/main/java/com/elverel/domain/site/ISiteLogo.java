package com.elverel.domain.site;

/**
 * A logo image uploaded for a site (see ISiteCustomizationService).
 */
public interface ISiteLogo {
}
