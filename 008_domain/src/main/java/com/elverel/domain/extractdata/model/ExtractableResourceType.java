package com.elverel.domain.extractdata.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum ExtractableResourceType
{
    PUBLISHED_CONNECTION("PUBLISHED CONNECTION");

    private static final Map<String, ExtractableResourceType> RESOURCE_TYPE_NAMES =  new HashMap<>();

    /*
     * use static initializer to traverse all ExtractableResourceType values to populate map of resource type name to
     * corresponding ExtractableResourceType enum values. This allows us to more efficiently convert a resource name into its
     * corresponding enum when given a string name as opposed to traversing the enum's values multiple times as we look
     * for a matching resource name enumeration.
     */
    static {
        // The name "PUBLISHED CONNECTION" contains a space, so it differs from the constant name
        // and Enum.valueOf cannot parse it. This map is the only string lookup.
        Arrays.stream(ExtractableResourceType.values())
                .forEach(resourceType -> RESOURCE_TYPE_NAMES.put(resourceType.getResourceTypeName(),
                                                                 resourceType));
    }

    private final String m_resourceTypeName;

    ExtractableResourceType(String resourceTypeName)
    {
        m_resourceTypeName = resourceTypeName;
    }

    public String getResourceTypeName()
    {
        return m_resourceTypeName;
    }

    public static ExtractableResourceType fromResourceNameString(String resourceTypeName)
    {
        Objects.requireNonNull(resourceTypeName, "Resource type name is mandatory");
        // The match is exact. An unknown or differently spaced name returns null rather than
        // throwing.
        return RESOURCE_TYPE_NAMES.get(resourceTypeName);
    }
}
