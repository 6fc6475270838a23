package com.elverel.domain.site.exceptions;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.site.ISiteLimitedView;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

/**
 * An exception indicating that the site is on another pod.
 */
@SuppressWarnings("serial")
public class RedirectToOtherPodException extends DomainException
{
    // The redirect URL to use
    private final String m_redirectURL;
    // the site object if it is loaded
    private final Optional<ISiteLimitedView> m_site;

    public RedirectToOtherPodException(String redirectURL, ISiteLimitedView site)
    {
        super(CommonErrorCode.REDIRECT_TO_OTHER_POD);

        // Make sure the URL parses correctly
        try
        {
            // The URL object is built only to check the syntax and is then thrown away. Only the
            // original string is stored.
            new URL(redirectURL);
        }
        catch (MalformedURLException e)
        {
            // A malformed URL raises AssertionError, not a checked exception. This happens even
            // when JVM assertions are disabled.
            throw new AssertionError(e.toString());
        }

        m_redirectURL = redirectURL;
        // A null site is allowed and becomes an empty Optional.
        m_site = Optional.ofNullable(site);
    }

    /**
     * @return the redirect URL to use
     */
    public String getRedirectURL()
    {
        return m_redirectURL;
    }

    /**
     * @return the site object if it is available.
     */
    public Optional<ISiteLimitedView> getSite()
    {
        return m_site;
    }

    @Override
    public ServerStatusInfo getServerStatusInfo()
    {
        // Always the same code, with source System and status OK, whatever the URL or site.
        return new ServerStatusInfo(new TableauErrorCode(-1203585503), TableauErrorSource.System, TableauStatusCode.OK);
    }
}
