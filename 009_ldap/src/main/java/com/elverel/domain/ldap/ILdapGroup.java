package com.elverel.domain.ldap;

/**
 * A directory group; its domain (getDomain) and name together make the "domain\name" form.
 */
public interface ILdapGroup extends ILdapObject {

    String getName();
}
