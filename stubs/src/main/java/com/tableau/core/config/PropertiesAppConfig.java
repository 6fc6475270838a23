// Stand-in for the outside configuration library: settings from the classpath file
// application.properties, each key overridable by a system property of the same name.
// Unknown keys give false, 0, null, Optional.empty() or an empty list.
package com.tableau.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.springframework.stereotype.Component;

@Component
public class PropertiesAppConfig implements IAppConfig
{
    private final Properties m_file = new Properties();

    public PropertiesAppConfig()
    {
        try (InputStream in = PropertiesAppConfig.class.getResourceAsStream("/application.properties"))
        {
            if (in != null)
            {
                m_file.load(in);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getString(String key)
    {
        return System.getProperty(key, m_file.getProperty(key));
    }

    private String getTrimmed(String key)
    {
        String value = getString(key);
        return value == null || value.isBlank() ? null : value.trim();
    }

    @Override
    public boolean getBool(String key)
    {
        return Boolean.parseBoolean(getTrimmed(key));
    }

    @Override
    public Integer getInt(String key)
    {
        return getProperty(key, Integer.class).orElse(0);
    }

    @Override
    public double getDouble(String key)
    {
        return getProperty(key, Double.class).orElse(0.0);
    }

    @Override
    public <T> Optional<T> getProperty(String key, Class<T> type)
    {
        String value = getTrimmed(key);
        return value == null ? Optional.empty() : Optional.of(convert(value, type));
    }

    @Override
    public <T> List<T> getPropertyAsList(String key, Class<T> type)
    {
        List<T> result = new ArrayList<>();
        String value = getTrimmed(key);
        if (value != null)
        {
            for (String item : value.split(","))
            {
                if (!item.isBlank())
                {
                    result.add(convert(item.trim(), type));
                }
            }
        }
        return result;
    }

    @Override
    public Properties getAllProperties()
    {
        Properties all = new Properties();
        for (String key : m_file.stringPropertyNames())
        {
            all.setProperty(key, getString(key));
        }
        return all;
    }

    // Boolean, Integer, Long, Double ... all have a static valueOf(String).
    private static <T> T convert(String value, Class<T> type)
    {
        if (type == String.class)
        {
            return type.cast(value);
        }
        try
        {
            return type.cast(type.getMethod("valueOf", String.class).invoke(null, value));
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("Cannot read '" + value + "' as " + type.getSimpleName(), e);
        }
    }
}
