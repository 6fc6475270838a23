package com.elverel.utils.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class IpAddressUtils {

    private IpAddressUtils() {
    }

    /**
     * The addresses of a comma-separated list of addresses or host names; empty for null or "".
     *
     * @throws IllegalArgumentException for a host that does not resolve
     */
    public static List<InetAddress> stringToInetAddressList(String commaList) {
        List<InetAddress> addresses = new ArrayList<>();
        if (commaList != null) {
            for (String host : commaList.split(",")) {
                if (!host.trim().isEmpty()) {
                    try {
                        addresses.add(InetAddress.getByName(host.trim()));
                    } catch (UnknownHostException e) {
                        throw new IllegalArgumentException("Unknown host: " + host.trim(), e);
                    }
                }
            }
        }
        return addresses;
    }
}
