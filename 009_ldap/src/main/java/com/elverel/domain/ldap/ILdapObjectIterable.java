package com.elverel.domain.ldap;

import java.util.Iterator;

/**
 * Adapts {@link NamingEnumeration} to our LDAP object model. Iterating over this class has at-moste-once semantics -
 * after iterating over the end elements, only calling {@link #close()} is allowed.
 * <p>
 * Note that this class has additional cleanup to do recursion and group collection too - so manually calling hasMore()
 * on the enumeration or calling next when {@link #hasNext()} returns false isn't going to do what you think!
 */
public interface ILdapObjectIterable extends AutoCloseable, Iterable<ILdapObject> {

    /**
     * Returns an iterator over a set of elements of type T.
     * 
     * @return an Iterator.
     */
    @Override
    Iterator<ILdapObject> iterator();

    /**
     * Closes the enumeration and conn, performing final cleanup - this method is idempotent.
     */
    @Override
    void close();
}
