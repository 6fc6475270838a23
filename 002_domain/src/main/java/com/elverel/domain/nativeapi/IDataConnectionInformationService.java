package com.elverel.domain.nativeapi;

import java.util.List;

/**
 * Every method takes the schema or connection type as a plain string, so nothing checks its value
 * at compile time.
 */
public interface IDataConnectionInformationService {

    /**
     * Creates the friendly name displayed within the user interface for the given schema.
     * @param dataSource the underlying schema or connection type
     * @param defaultName the default to show for a data source if no good name
     * can be derived
     * @return a name
     */
    public String getFriendlyDatasourceName(String dataSource, String defaultName);

    /**
     * Overload that adds a locale argument.
     */
    public String getFriendlyDatasourceName(String dataSource, String defaultName, String locale);

    /**
     * Gets the default datasource port for the given schema
     * @param dataSource the underlying schema or connection type
     * @return the port
     */
    public Integer getDefaultDatasourcePort(String dataSource);

    /**
     * Determines if this data source is read only.
     * @param dataSource the underlying schema or connection type
     * @return whether read only
     */
    public boolean isReadOnlyDatasource(String dataSource);

    /**
     * Authentication types that are currently allowed.
     * @param dataSource the underlying schema or connection type
     * @return list of allowed modes.
     */
    public List<String> getAllowedAuthenticationChanges(String dataSource);

    /**
     * Gets the more useful display name for a given datasource authentication type.
     * @param dataSource the underlying schema or connection type
     * @param authType the authentication type
     * @return the name
     */
    public String getFriendlyAuthenticationName(String dataSource, String authType);
}
