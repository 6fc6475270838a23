package com.elverel.domain.user;

import com.elverel.domain.user.auth.EncryptedAttribute;

import java.util.Date;

/**
 * <h1>A single system identity, presumed to be associated to a human or analogous actor.</h1>
 * <p>
 * Authentication is associated with the <tt>ISystemUser</tt> instance - authorization type roles 
 * are only associated with the <tt>IUser</tt> instance(s).
 * <p>
 * One of a few possible authentication types.
 * <p>
 * Note and <tt>IUser</tt> is an instance of potential <tt>ISystemUser</tt> by site and has a
 * site specific role. The <tt>IUser</tt> is the authorization based identity.
 * <p>
 * Also note that not all <tt>ISystemUser</tt> instances will have an associated <tt>IUser</tt>; it
 * is not uncommon to have no <tt>IUser</tt> instance and thus no authorization.
 * <p>
 * See db table <tt>SystemUser</tt>.
 * 
 */
public interface ISystemUser {
  
  /**
   * Values for getAdminLevel(). As interface fields they are public, static and final even without
   * the modifiers. getAdminLevel returns a boxed Integer, so compare it with equals or unbox it
   * after a null check, not with ==.
   */
  static final int DB_ADMIN_NOT  = 0;
  static final int DB_ADMIN_FULL = 10;

  /**
   * Account state, stored by name in system_users.state.
   */
  enum State { active, unverified }

  String getEmail();

  String getName();

  String getQualifiedName();

  EncryptedAttribute getKeychainAndAssetKey();

  Integer getAdminLevel();

  /**
   * @return <code>TRUE</code> if user is a System Admin, or <code>FALSE</code> otherwise.
   */
  boolean isSystemAdmin();

  SystemUserId getSystemUserId();

  Date getLastPasswordUpdate();

  boolean getForcePasswordUpdate();

  Integer getFailedLoginAttempts();

  Date getLastFailedLogin();

  String getFriendlyName();

  IDomain getDomain();
  
  int getId();
  
  /**
   * This is the managed auth id that ISystemUserService.updateSystemUserAuthId sets and that
   * findSystemUserByAuthUserId looks up.
   */
  String getAuthUserId();

  /**
   * @return <code>TRUE</code> if user is a local user, or <code>FALSE</code> otherwise.
   */
  boolean isLocalUser();
  
  /**
   * @return <code>TRUE</code> if user is a guest user, or <code>FALSE</code> otherwise.
   */
  boolean isGuest();
  
  boolean isActive();

  Date getCreatedAt();

  /**
   * Typed as Object, so callers must cast, and the signature gives no element type.
   */
  Object getStructuralObject();
}
