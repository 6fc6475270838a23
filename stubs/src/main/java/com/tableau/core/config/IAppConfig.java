// Stand-in for the outside configuration library: the settings the program reads by key.
package com.tableau.core.config;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

public interface IAppConfig
{
    String getString(String key);

    boolean getBool(String key);

    Integer getInt(String key);

    double getDouble(String key);

    <T> Optional<T> getProperty(String key, Class<T> type);

    <T> List<T> getPropertyAsList(String key, Class<T> type);

    Properties getAllProperties();
}
