/*
 * JPA converter that stores a SiteRole as its integer id and turns a stored id back into the
 * matching SiteRole. The id-to-role table is built once when the class loads and is never changed
 * afterwards, so every converter instance shares it.
 */
package com.elverel.domain.user;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.CheckForNull;
import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Converter for converting between user site roles and their database id values
 */
@Converter
public class SiteRoleConverter implements AttributeConverter<SiteRole, Integer>
{
    static private Map<Integer, SiteRole> s_idToSiteRole;

    static
    {
        // Guava's builder throws on a duplicate key, so two SiteRole constants with the same id
        // would make class loading fail.
        ImmutableMap.Builder<Integer, SiteRole> idToSiteRole = ImmutableMap.builder();
        for (SiteRole siteRole: SiteRole.values())
        {
            idToSiteRole.put(siteRole.getId(), siteRole);
        }
        s_idToSiteRole = idToSiteRole.build();
    }

    @Override
    public Integer convertToDatabaseColumn(SiteRole attribute)
    {
        return attribute != null ? attribute.getId() : null;
    }

    @Override
    public SiteRole convertToEntityAttribute(@CheckForNull Integer dbData)
    {
        if (dbData == null)
        {
            return null;
        }

        SiteRole siteRole = s_idToSiteRole.get(dbData);
        // A non-null id that no SiteRole carries throws. Only a null column gives a null role.
        if (siteRole == null)
        {
            throw new IllegalArgumentException("Invalid SiteRole ID " + dbData);
        }
        return siteRole;
    }
}
