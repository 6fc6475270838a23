package com.elverel.domain.ldap;

/**
 * Groups found by a search, iterated with for-each; close when done.
 */
public interface ILdapGroupIterable extends AutoCloseable, Iterable<ILdapGroup> {

    @Override
    void close();
}
