/*
 * Reports the local host name, falling back to "localhost" when the name cannot be resolved, and
 * lists that one host as the whole installation.
 */
package com.elverel.core.configuration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * A single-node installation: this host is worker 0 and the only one.
 */
@Service
public class WorkerIdentityService implements IWorkerIdentityService {

    @Override
    public String getThisHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    @Override
    public List<String> getAllHosts() {
        // A one-element immutable list, so this host always sits at index 0.
        return Collections.singletonList(getThisHost());
    }
}
