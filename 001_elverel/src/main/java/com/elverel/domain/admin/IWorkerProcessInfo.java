package com.elverel.domain.admin;

/**
 * Interface to abstract over the various properties that we use to identify
 * a unique worker process.
 */
public interface IWorkerProcessInfo {

  enum Type {
    VIZQLSERVER("vizqlserver"),
    VIZPORTAL("vizportal"),
    BACKGROUNDER("backgrounder"),
    DATASERVER("dataserver"),
    DATAENGINE("dataengine"),
    FLOWPROCESSOR("flowprocessor"),
    /**
     * The service name "pgsql" differs from the constant name, and fromString only matches
     * constant names, so "pgsql" does not resolve to REPOSITORY.
     */
    REPOSITORY("pgsql"),
    GATEWAY("gateway"),
    HYPER("hyper"),
    SEARCHSERVER("searchserver"),
    CACHESERVER("cacheserver"),
    FILESTORE("filestore"),
    CLUSTERCONTROLLER("clustercontroller"),
    ZOOKEEPER("zookeeper"),
    METRICS("metrics");

    private final String m_serviceName;
    public String serviceName() {
      return m_serviceName;
    }

    Type(String serviceName) {
      m_serviceName = serviceName;
    }

    /**
     * Converts the string (case-insensitive) to the correct worker process type
     *
     * @param requestString the worker type string
     */
    public static Type fromString(String requestString) {
      try {
        // This matches the constant name, not serviceName(). Upper-casing makes "Hyper" resolve to
        // HYPER. Null or unknown input returns null instead of throwing.
        return valueOf(requestString.toUpperCase());
      } catch (IllegalArgumentException | NullPointerException exc) {
        return null;
      }
    }
  }

  Type getType();

  String getHost();

  int getPort();

  boolean getIsActive();

  boolean isPreferred();

  boolean isExternal();

}
