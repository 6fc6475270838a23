// Stand-in for the outside stored-object service: names one stored object of a site.
package com.elverel.sos.interfaces;

import com.elverel.sos.core.SosSiteContext;

public class SosItemIdentifier
{
    public SosItemIdentifier(SosSiteContext siteContext, String storageId)
    {
    }
}
