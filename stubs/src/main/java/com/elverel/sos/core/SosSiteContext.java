// Stand-in for the outside stored-object service: the site a stored object belongs to.
package com.elverel.sos.core;

public class SosSiteContext
{
    private final int m_siteId;

    public SosSiteContext(int siteId)
    {
        m_siteId = siteId;
    }

    public int getSiteId()
    {
        return m_siteId;
    }
}
