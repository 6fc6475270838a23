// Stand-in for the outside identity service client library: the kinds of identity store.
package com.tableau.authn.v1;

public enum IdentityStoreType
{
    LOCAL,
    ACTIVE_DIRECTORY,
    LDAP
}
