package com.elverel.core.configuration;

import java.util.List;

public interface IWorkerIdentityService {

    String getThisHost();

    /**
     * The hosts of the installation; a host's index gives its "worker&lt;i&gt;." settings.
     */
    List<String> getAllHosts();
}
