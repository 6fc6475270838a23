/*
 * Presents a site from the multi-instance client as an ISiteLimitedView by holding the client's
 * ISite and answering each getter from it. The client's URI serves as the URL namespace, and its
 * state is translated into the domain site status.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.site.ISiteLimitedView;
import com.elverel.multiinstance.data.client.ISite;
import com.elverel.multiinstance.data.client.SiteState;

class ISiteToISiteWrapper implements ISiteLimitedView {

    private ISite m_midsSite;

    public ISiteToISiteWrapper(ISite site) {
        m_midsSite = site;
    }

    @Override
    public String getName() {
        return m_midsSite.getName();
    }

    @Override
    public String getUrlNamespace() {
        return m_midsSite.getUri();
    }

    @Override
    public com.elverel.domain.site.ISite.Status getStatus() {
        // MIGRATING is reported as locked. DELETED and any state without a case throw, so callers
        // only ever receive active, suspended or locked.
        SiteState state = m_midsSite.getState();
        switch (state) {
        case ACTIVE:
            return com.elverel.domain.site.ISite.Status.active;
        case SUSPENDED:
            return com.elverel.domain.site.ISite.Status.suspended;
        case MIGRATING:
            return com.elverel.domain.site.ISite.Status.locked;
        case DELETED:
            throw new UnsupportedOperationException("Not implemented");
        default:
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    public String getLuid() {
        // The server site id is returned in its string form.
        return m_midsSite.getServerSiteId().toString();
    }

}
