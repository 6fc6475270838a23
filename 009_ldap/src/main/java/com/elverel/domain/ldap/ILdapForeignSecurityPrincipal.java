package com.elverel.domain.ldap;

/**
 * The SID is returned here, but this object's unique identifier is a client url, unlike users and
 * groups.
 */
public interface ILdapForeignSecurityPrincipal extends ILdapObject {

    /**
     * Get the object sid in string format.
     *
     * @return the sid, or null if no sid is set
     */
    String getSID();
}
