package com.elverel.domain.ldap;

import java.util.UUID;

public interface ILdapObject {

    enum ObjectType { USER, GROUP, FOREIGN_SECURITY_PRINCIPAL };

    /**
     * Attributes requested for any object. ILdapUser declares its own ATTRS, which hides this one
     * rather than adding to it.
     */
    String[] ATTRS = { "distinguishedName", "objectGUID", "objectClass" };

    ObjectType getType();

    String getDistinguishedName();

    UUID getGUID();

    String getDomain();

    /**
     * Get the unique identifier of an ldap object. For
     * user/groups this is the SID. For foreign security
     * princpals it is the client url in the form, hosts:6000
     */
    String getUniqueIdentifier();
}
