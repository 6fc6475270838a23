/*
 * Maps an asset list item's UseableType to the matching ContentType. The table is filled once at
 * class load and only read afterwards. Looking up a type with no entry throws rather than
 * returning null, so each new UseableType that callers pass here needs its own put below.
 */
package com.elverel.domain.user;

import com.elverel.domain.content.ContentType;
import com.elverel.domain.user.entity.AssetListItem;

import java.util.HashMap;
import java.util.Map;

public class UseableTypeToContentTypeConvertor
{
    /**
     * A final static field set during class initialisation and never modified later, so reads from
     * several threads need no locking.
     */
    private static final Map<AssetListItem.UseableType, ContentType> USEABLE_TYPE_CONTENT_TYPE_MAP = createUseableTypeToContentTypeMap();

    public static ContentType getContentTypeFromUseableType(AssetListItem.UseableType useableType)
    {
        // containsKey is checked first so a missing type is reported by name. A null argument also
        // ends here, because no null key is ever put, and the message then reads "The usable type:
        // null ...".
        if (!USEABLE_TYPE_CONTENT_TYPE_MAP.containsKey(useableType))
        {
            throw new UnsupportedOperationException("The usable type: " + useableType + " could not be mapped to a content type");
        }
        return  USEABLE_TYPE_CONTENT_TYPE_MAP.get(useableType);
    }

    private static Map<AssetListItem.UseableType, ContentType> createUseableTypeToContentTypeMap()
    {
        Map<AssetListItem.UseableType, ContentType> useableTypeToContentType = new HashMap<>();
        useableTypeToContentType.put(AssetListItem.UseableType.Datarole, ContentType.DATAROLE);
        useableTypeToContentType.put(AssetListItem.UseableType.View, ContentType.VIEW);
        useableTypeToContentType.put(AssetListItem.UseableType.Workbook, ContentType.WORKBOOK);
        useableTypeToContentType.put(AssetListItem.UseableType.Project, ContentType.PROJECT);
        useableTypeToContentType.put(AssetListItem.UseableType.Datasource, ContentType.DATASOURCE);
        useableTypeToContentType.put(AssetListItem.UseableType.Flow, ContentType.FLOW);
        useableTypeToContentType.put(AssetListItem.UseableType.Lens, ContentType.LENS);
        useableTypeToContentType.put(AssetListItem.UseableType.Metric, ContentType.METRIC);
        // The names differ from here on. PublishedConnection maps to VIRTUALCONNECTION and
        // PublishedConnectionTable to VIRTUALCONNECTIONTABLE, so the mapping is not by matching
        // name.
        useableTypeToContentType.put(AssetListItem.UseableType.PublishedConnection, ContentType.VIRTUALCONNECTION);
        useableTypeToContentType.put(AssetListItem.UseableType.PublishedConnectionTable, ContentType.VIRTUALCONNECTIONTABLE);
        useableTypeToContentType.put(AssetListItem.UseableType.Collection, ContentType.COLLECTION);

        return useableTypeToContentType;
    }
}
