/*
 * Presents a stored asset-list entry as a favorite. It reads the id, position, added time and
 * target name straight from the entity, and reaches the site and owner through the entity's asset
 * list. The content type is converted once in the constructor and cached, so later changes to the
 * entity's useable type are not reflected. The owner, project and update-time getters throw
 * instead of returning a value.
 */
package com.elverel.domain.user;

import com.elverel.domain.content.ContentType;
import com.elverel.domain.user.entity.AssetListItem;

import java.util.Date;

import org.apache.commons.lang.NotImplementedException;

public class Favorite implements IFavorite {
  private final AssetListItem m_entity;
  private final ContentType m_type;

  public Favorite(AssetListItem entity) {
    m_entity = entity;
    // This is converted eagerly, so a null entity fails here with an exception rather than on the
    // first getter call.
    m_type = UseableTypeToContentTypeConvertor.getContentTypeFromUseableType(entity.getUseableType());
  }

  public int getId() {
    return m_entity.getId();
  }

  public int getSiteId() {
    // The site comes from the containing asset list rather than the item, so each call walks from
    // the entity to its list.
    return m_entity.getAssetList().getSiteId();
  }

  public ContentType getType() {
    return m_type;
  }

  public int getOwnerId() {
    return m_entity.getAssetList().getOwner().getId();
  }
  public int getTargetId() {
    return m_entity.getUseableId();
  }

  public String getTargetLuid() {
    return null;
  }

  public String getTargetName() {
    return m_entity.getUsedObjectName();
  }

  public String getTargetOwnerName() {
    throw new NotImplementedException("getTargetOwnerName is not implemented for a non-Solr type.");
  }

  public Integer getTargetOwnerId() {
    throw new NotImplementedException("getTargetOwnerId is not implemented for a non-Solr type.");
  }

  public String getParentProjectName() {
    throw new NotImplementedException("getTargetProjectName is not implemented for a non-Solr type.");
  }

  public Integer getParentProjectId() {
    throw new NotImplementedException("getTargetProjectId is not implemented for a non-Solr type.");
  }

  public Date getTargetUpdatedAt() {
    throw new NotImplementedException("getTargetUpdatedAt is not implemented for a non-Solr type.");
  }

  /**
   * Get the favorite's position in the favorites list.
   */
  public Integer getPosition() {
    return m_entity.getPosition();
  }

  /**
   * The date that the item was added to the favorites.
   */
  public Date getDateAdded()
  {
    return m_entity.getAddedTimestamp();
  }
}
