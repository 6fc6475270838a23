/*
 * Exposes a directory user's identity, contact and photo values on top of the shared
 * directory-object accessors.
 */
package com.elverel.domain.ldap;

public interface ILdapUser extends ILdapObject {

    /**
     * Hides the inherited ILdapObject.ATTRS, so the common and user attribute lists stay separate
     * when referenced by name.
     */
    String[] ATTRS = { "objectSid", "displayName", "mail", "sAMAccountName", "userPrincipalName",
            "jpegPhoto", "thumbnailPhoto" };

    String getSecurityId();

    String getDisplayName();
    
    String getUsername();

    String getEmail();

    String getRawUpn();

    String getUPN();

    String getRawSAMAccountName();

    String getSAMAccountName();

    byte[] getThumbnailPhoto();

    byte[] getJpegPhoto();
}
