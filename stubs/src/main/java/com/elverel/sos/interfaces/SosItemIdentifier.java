// Stand-in for the outside stored-object service: names one stored object of a site.
package com.elverel.sos.interfaces;

import com.elverel.sos.core.SosSiteContext;

public class SosItemIdentifier
{
    private final SosSiteContext m_siteContext;
    private final String m_storageId;

    public SosItemIdentifier(SosSiteContext siteContext, String storageId)
    {
        m_siteContext = siteContext;
        m_storageId = storageId;
    }

    public SosSiteContext getSiteContext()
    {
        return m_siteContext;
    }

    public String getStorageId()
    {
        return m_storageId;
    }
}
