/*
 * Reports that a request could not settle on a single site and carries the sites the caller can
 * access. The sites are copied once at construction, while the status is rebuilt on each
 * getServerStatusInfo call.
 */
package com.elverel.domain.user.exceptions;

import com.elverel.domain.site.ISiteLimitedView;
import com.elverel.server.status.reporting.IStatusException;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Exception for the case when the site is ambiguous; carries the sites that
 * are accessible.
 * 
 */
public class AmbiguousSiteException extends Exception implements IStatusException
{

    private final List<ISiteLimitedView> m_accessibleSites;

    public AmbiguousSiteException( String message, Collection<? extends ISiteLimitedView> accessibleSites )
    {
        super( message );
        // The copy keeps later changes to the caller's collection out of this list; a null
        // collection throws NullPointerException here.
        m_accessibleSites = new ArrayList<ISiteLimitedView>( accessibleSites );
    }

    public List<ISiteLimitedView> getAccessibleSites()
    {
        return m_accessibleSites;
    }

    public ServerStatusInfo getServerStatusInfo()
    {
        // Marks the failure as the client's, with FAILED_PRECONDITION status.
        return new ServerStatusInfo( new TableauErrorCode( 1589572455 ), TableauErrorSource.Client, TableauStatusCode.FAILED_PRECONDITION );
    }

}
