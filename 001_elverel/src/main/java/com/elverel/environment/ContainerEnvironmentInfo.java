package com.elverel.environment;

public final class ContainerEnvironmentInfo {

    private ContainerEnvironmentInfo() {
    }

    /**
     * True when the environment variable ON_PREM_CONTAINER_ENABLED is "true".
     */
    public static boolean isOnPremContainerEnabled() {
        return Boolean.parseBoolean(System.getenv("ON_PREM_CONTAINER_ENABLED"));
    }
}
