package com.elverel.domain.ldap;

/**
 * Users found by a search, iterated with for-each; close when done.
 */
public interface ILdapUserIterable extends AutoCloseable, Iterable<ILdapUser> {

    @Override
    void close();
}
