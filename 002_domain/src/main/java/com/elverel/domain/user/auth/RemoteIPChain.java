/*
 * Records a request's client address, the proxy addresses it passed through, and a server URL. The
 * full constructor copies the proxy list, leaving out any entry equal to the client IP.
 */
package com.elverel.domain.user.auth;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class RemoteIPChain {
    private String m_clientIP;
    private List<String> m_proxyIPs;
    private String m_serverUrl;

    public RemoteIPChain(String clientIP, String serverUrl) {
        this(clientIP, new ArrayList(), serverUrl);
    }

    public RemoteIPChain(String clientIP, List<String> proxyIPs) {
        this(clientIP, proxyIPs, "");
    }

    public RemoteIPChain(String clientIP, List<String> proxyIPs, String serverUrl) {
        m_clientIP = clientIP;
        m_proxyIPs = new ArrayList<String>();
        m_serverUrl = serverUrl;
        // A null list gives no proxies. Each entry is compared with equals, so entries must be
        // non-null. Example: client "a" with proxies ["b","a","c"] keeps ["b","c"].
        if (proxyIPs != null) {
            for (String proxy : proxyIPs) {
                if (!proxy.equals(m_clientIP)) {
                    m_proxyIPs.add(proxy);
                }
            }
        }
    }

    public String getClientIP() {
        return m_clientIP;
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<String> getProxyIPs() {
        return Lists.newArrayList(m_proxyIPs);
    }

    public boolean hasProxies() {
        return !m_proxyIPs.isEmpty();
    }

    public String getServerUrl() {
        return m_serverUrl;
    }

    /**
     * Lists the client first and then the proxies, comma-separated; the example above gives "a, b,
     * c".
     */
    @Override
    public String toString() {
        List<String> ipChain = new ArrayList<String>();
        ipChain.add(m_clientIP);
        ipChain.addAll(m_proxyIPs);
        return Joiner.on(", ").join(ipChain);
    }
}
