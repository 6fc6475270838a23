/*
 * Maps the user_images table, where each row records where one image for a SystemUser is kept and
 * what kind of image it is. The location has two parts: a repository data id and a string storage
 * id. The only image type is THUMBNAIL. The id comes from a sequence on first save, so the public
 * constructor leaves it unset. The storage getter and setter use the name storageId while the
 * column is image_id, and under property access queries must use storageId.
 */
package com.elverel.domain.user.entity;

import java.io.Serializable;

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

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "user_images")
public class UserImage implements Serializable {

  //-------------------------------------------------------------------------
  public static enum UserImageType {
    THUMBNAIL
  }
  // ---------------------------------------------------------------------------
  private Long m_repositoryDataId;
  // ---------------------------------------------------------------------------
  private String m_imageId;
  // ---------------------------------------------------------------------------
  private UserImageType m_imageType;
  // ---------------------------------------------------------------------------
  private int m_id;
  // ---------------------------------------------------------------------------
  protected SystemUser m_systemUser;

  // ---------------------------------------------------------------------------
  public UserImage(Long p_repoDataId, String p_imageId, UserImageType p_imageType, SystemUser systemUser) {
    m_repositoryDataId = p_repoDataId;
    m_imageId = p_imageId;
    m_imageType = p_imageType;
    m_systemUser = systemUser;
  }

  public UserImage() {
    // Default constructor needed for hibernate
  }

  //-------------------------------------------------------------------------
  @Id
  @SequenceGenerator(name = "userImageIdGenerator", sequenceName = "user_images_id_seq")
  @GeneratedValue(generator = "userImageIdGenerator")
  public int getId() {
    return m_id;
  }

  // ---------------------------------------------------------------------------
  void setId(int id) {
    this.m_id = id;
  }

  // ---------------------------------------------------------------------------
  /** @return the repositoryDataId */
  @Column(name = "repository_data_id")
  public Long getRepositoryDataId() {
    return m_repositoryDataId;
  }

  // ---------------------------------------------------------------------------
  /** @param repositoryDataId
   *          the repositoryDataId to set */
  public void setRepositoryDataId(Long repositoryDataId) {
    m_repositoryDataId = repositoryDataId;
  }

  // ---------------------------------------------------------------------------
  /** @return the imageId */
  @Column(name = "image_id")
  public String getStorageId() {
    return m_imageId;
  }

  // ---------------------------------------------------------------------------
  /** @param imageId
   *          the imageId to set */
  public void setStorageId(String imageId) {
    m_imageId = imageId;
  }

  // ---------------------------------------------------------------------------
  /** @return the imageType */
  @Enumerated(EnumType.STRING)
  @Column(name = "image_type")
  public UserImageType getImageType() {
    return m_imageType;
  }

  // ---------------------------------------------------------------------------
  /** @param imageType
   *          the imageType to set */
  public void setImageType(UserImageType imageType) {
    m_imageType = imageType;
  }

  //-------------------------------------------------------------------------
  @ManyToOne
  @JoinColumn(name = "system_user_id", nullable = false)
  public SystemUser getSystemUser() {
    return m_systemUser;
  }
  //-------------------------------------------------------------------------
  public void setSystemUser(SystemUser systemUser) {
    m_systemUser = systemUser;
  }



}
