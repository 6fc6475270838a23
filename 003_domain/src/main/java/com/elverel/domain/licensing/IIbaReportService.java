package com.elverel.domain.licensing;

import com.elverel.domain.site.ISite;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Map;

/**
 * Simple service to report that a Tableau product is active.
 */
public interface IIbaReportService
{
    /**
     * Validates the IBA request data and posts it.
     *
     * If the IBA data is not valid, no event will be posted.
     *
     * @param requestAttribs Map of request attributes form which to parse the data
     * @param user The user who has to report information through IBA. Can be null.
     * @param site The site associated to the current request. Can be null.
     */
    void validateAndPost(Map<String, String> requestAttribs, IAuthenticatedUser user, ISite site);

    /**
     * Validates and posts an ATR event that wraps the request data given.
     * @param requestData
     */
    void validateAndPostAtrEvent(IbaReportAtrRequestData requestData);
}
