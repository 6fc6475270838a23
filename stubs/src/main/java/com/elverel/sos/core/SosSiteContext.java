// Stand-in for the outside stored-object service: the site a stored object belongs to.
package com.elverel.sos.core;

public class SosSiteContext
{
    public SosSiteContext(int siteId)
    {
    }
}
