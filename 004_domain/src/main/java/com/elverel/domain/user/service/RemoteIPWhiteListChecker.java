/*
 * Decides whether the client address and every proxy address of a request fall within a configured
 * admin whitelist. The whitelist is read once at construction; when checking is disabled or the
 * list is empty, every chain passes. On each check, whitelist strings become predicates: CIDR
 * ranges match through SubnetUtils and single addresses match by equality. The chain is turned
 * into InetAddress values, and each address must satisfy at least one predicate.
 */
package com.elverel.domain.user.service;

import com.google.common.collect.Lists;
import com.google.common.net.InetAddresses;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.user.auth.RemoteIPChain;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoteIPWhiteListChecker
{
    private static Logger s_logger = LoggerFactory.getLogger(RemoteIPWhiteListChecker.class);

    private static final String WHITELIST_CHECK_ENABLED_PARAM = "wgserver.admin_whitelist.enabled";
    private static final String WHITELIST_PARAM = "wgserver.admin_whitelist.allowed_addresses";

    /**
     * Null means checking is off; it is set only when the enabled flag is true.
     */
    private List<String> m_whiteList = null;

    @Autowired
    RemoteIPWhiteListChecker(IAppConfig appConfig)
    {
        // A missing flag counts as false.
        if (appConfig.getProperty(WHITELIST_CHECK_ENABLED_PARAM, Boolean.class).orElse(false))
        {
            m_whiteList = appConfig.getPropertyAsList(WHITELIST_PARAM, String.class);
        }
    }

    /**
     * Checks if the IP addresses of the client and all proxies in the chain matches to whitelisted addresses
     * @param remoteIPChain should contain IP address of the client and IP addresses of proxies in the whitelisted IP format
     * @return true if whitelist check is disabled. Checks if the addresses are present in the whitelist otherwise.
     */
    public boolean matchesToWhiteList(RemoteIPChain remoteIPChain)
    {
        if (m_whiteList == null || m_whiteList.isEmpty())
        {
            return true;
        }
        // A caller that passes no addresses cannot be on the list.
        if (remoteIPChain == null)
        {
            return false;
        }
        // Predicates are rebuilt on every call, so invalid entries are logged again on each check.
        List<Predicate<InetAddress>> whiteListChecks = buildWhiteListPredicates(m_whiteList);
        List<InetAddress> clientIpList = convertToInetAddressList(remoteIPChain);
        return matchesToWhiteList(clientIpList, whiteListChecks);
    }

    List<Predicate<InetAddress>> buildWhiteListPredicates(List<String> whiteList)
    {
        List<Predicate<InetAddress>> whiteListPredicates = new ArrayList<>();
        Set<InetAddress> addedInetAddresses = new HashSet<>();
        for (String whitelistItem : whiteList)
        {
            try
            {
                // Entries containing '/' are treated as CIDR ranges, anything else as one literal
                // address.
                if (whitelistItem.contains("/"))
                {
                    final SubnetUtils.SubnetInfo whiteListedRange =
                            new SubnetUtils(whitelistItem).getInfo();

                    whiteListPredicates.add(new Predicate<InetAddress>() {
                        @Override
                        public boolean test(final InetAddress address)
                        {
                            // With SubnetUtils' default settings the network and broadcast
                            // addresses of a range do not count as in range.
                            return whiteListedRange.isInRange(address.getHostAddress());
                        }
                    });
                }
                else
                {
                    // forString accepts only IP literals and does no hostname lookup. Invalid text
                    // throws IllegalArgumentException, which is caught below, so that entry is
                    // skipped.
                    final InetAddress whitelistedAddress = InetAddresses.forString(whitelistItem);
                    if (!addedInetAddresses.contains(whitelistedAddress))
                    {
                        whiteListPredicates.add(new Predicate<InetAddress>() {
                            @Override
                            public boolean test(final InetAddress address)
                            {
                                return whitelistedAddress.equals(address);
                            }
                        });
                        addedInetAddresses.add(whitelistedAddress);
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                s_logger.warn("Invalid whitelisted IP address/range" + whitelistItem);
            }
        }
        return whiteListPredicates;
    }

    boolean matchesToWhiteList(List<InetAddress> ipList,
            List<Predicate<InetAddress>> whiteListChecks)
    {
        s_logger.debug("Checking remote chain " + ipList + " against whitelist " + m_whiteList);

        for (InetAddress address : ipList)
        {
            boolean anyMatch = whiteListChecks.stream().anyMatch(e -> e.test(address));
            if (!anyMatch)
            {
                s_logger.warn(
                        "Address " + address + " does not match whitelist " + m_whiteList);
                return false;
            }
        }
        s_logger.debug("Remote chain " + ipList + " matches whitelist " + m_whiteList);
        return true;
    }

    /**
     * The client IP comes first, followed by the proxies. Lists.transform returns a lazy view, so
     * each address is parsed while the list is read, and an unparsable one throws
     * IllegalArgumentException at that point.
     */
    List<InetAddress> convertToInetAddressList(RemoteIPChain remoteIPChain)
    {
        List<String> clientIpList = new ArrayList<>();
        clientIpList.add(remoteIPChain.getClientIP());
        clientIpList.addAll(remoteIPChain.getProxyIPs());
        List<InetAddress> inetAddressList =
                Lists.transform(clientIpList, clientIp -> InetAddresses.forString(clientIp));
        return inetAddressList;
    }
}
