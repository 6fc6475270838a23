/*
 * Persistent entry of an AssetList, mapped to asset_list_items, that points at one content object
 * through a type plus a numeric id, and optionally a UUID. The type is stored as the enum
 * constant's name. Each item also keeps a position, a stored name and URL for the object, its
 * site, and the time it was added. The convenience constructor sets position 0 and the added time
 * to the moment of construction, and leaves the UUID, name and URL null.
 */
package com.elverel.domain.user.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Table(name = "asset_list_items")
@Entity
    public class AssetListItem implements Serializable
{
    private Integer m_id;

    private AssetList m_assetList;

    private UseableType m_useableType;

    private Integer m_useableId;

    private Integer m_position;

    private String m_usedObjectName;

    private String m_usedObjectUrl;

    private Date m_addedTimestamp;

    private Integer m_siteId;

    private UUID m_useableLuid;

    /**
     * Values are stored by name through EnumType.STRING. Renaming a constant therefore breaks
     * reading existing rows, while reordering or appending constants does not.
     */
    public static enum UseableType 
    {
        View,
        Workbook,
        Datasource,
        Project,
        Flow,
        Lens,
        Datarole,
        Metric,
        PublishedConnection,
        PublishedConnectionTable,
        Collection,
    }

    public AssetListItem()
    {

    }

    /**
     * The primitive siteId is boxed into the Integer field. Every item built this way starts at
     * position 0, so any other position needs setPosition afterwards.
     */
    public AssetListItem(AssetList assetList, UseableType useableType, Integer useableId, int siteId)
    {
        this.m_assetList = assetList;
        this.m_useableType = useableType;
        this.m_useableId = useableId;
        this.m_position = 0;
        this.m_addedTimestamp = new Date();
        this.m_siteId = siteId;
    }

    @SequenceGenerator(name = "AssetListItemIdGenerator", sequenceName = "asset_list_items_id_seq")
    @Id
    @GeneratedValue(generator = "AssetListItemIdGenerator")
    public Integer getId()
    {
        return m_id;
    }

    public void setId(Integer id)
    {
        this.m_id = id;
    }

    /**
     * A many-to-one is fetched eagerly by default, unlike AssetList's lazy owner, so loading an
     * item also loads its list.
     */
    @ManyToOne
    @JoinColumn(name = "asset_list_id")
    public AssetList getAssetList()
    {
        return m_assetList;
    }

    public void setAssetList(AssetList assetList)
    {
        this.m_assetList = assetList;
    }

    @Column(name = "useable_type")
    @Enumerated (EnumType.STRING)
    public UseableType getUseableType()
    {
        return m_useableType;
    }

    public void setUseableType(UseableType useableType)
    {
        this.m_useableType = useableType;
    }

    @Column(name = "useable_id")
    public Integer getUseableId()
    {
        return m_useableId;
    }

    public void setUseableId(Integer useableId)
    {
        this.m_useableId = useableId;
    }

    @Column(name = "added_timestamp")
    public Date getAddedTimestamp()
    {
        return m_addedTimestamp;
    }

    public void setAddedTimestamp(Date addedTimestamp)
    {
        this.m_addedTimestamp = addedTimestamp;
    }

    @Column(name = "useable_luid")
    public UUID getUseableLuid()
    {
        return m_useableLuid;
    }

    /**
     * String overload for callers holding the text form. Null stays null; otherwise
     * UUID.fromString parses the text and throws IllegalArgumentException on malformed input such
     * as "abc".
     */
    public void setUseableLuid(String useableLuid)
    {
        this.m_useableLuid = useableLuid == null ? null : UUID.fromString(useableLuid);
    }

    public void setUseableLuid(UUID useableLuid)
    {
        this.m_useableLuid = useableLuid;
    }

    @Column(name = "position")
    public Integer getPosition()
    {
        return m_position;
    }

    public void setPosition(Integer position)
    {
        this.m_position = position;
    }

    @Column(name = "usedobj_name")
    public String getUsedObjectName()
    {
        return m_usedObjectName;
    }

    public void setUsedObjectName(String usedObjectName)
    {
        this.m_usedObjectName = usedObjectName;
    }

    @Column(name = "usedobj_url")
    public String getUsedObjectUrl()
    {
        return m_usedObjectUrl;
    }

    public void setUsedObjectUrl(String usedObjectUrl)
    {
        this.m_usedObjectUrl = usedObjectUrl;
    }

    @Column(name = "site_id")
    public Integer getSiteId()
    {
        return m_siteId;
    }

    public void setSiteId(Integer siteId)
    {
        this.m_siteId = siteId;
    }
}
