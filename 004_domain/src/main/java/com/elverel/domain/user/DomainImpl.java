/*
 * Read-only IDomain view of a Domain entity; every getter reads through to the wrapped entity.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.entity.Domain;

public final class DomainImpl implements IDomain {

    public static IDomain getIDomain(Domain domain) {
        // A null entity maps to a null IDomain, not to a wrapper, so callers must check for null.
        return (domain == null) ? null : new DomainImpl(domain);
    }

    private DomainImpl(Domain domain) {
        m_domain = domain;
    }

    @Override
    public int getId() {
        return m_domain.getId();
    }

    @Override
    public String getName() {
        return m_domain.getName();
    }

    @Override
    public String getShortName() {
        return m_domain.getShortName();
    }

    @Override
    public Family getFamily() {
        // The stored family string is parsed on every call; isActiveDirectory depends on this
        // parse yielding ACTIVE_DIRECTORY.
        return Family.fromString(m_domain.getFamily());
    }

    @Override
    public Domain getStructuralObject() {
        return m_domain;
    }

    @Override
    public boolean isActiveDirectory() {
        return getFamily() == Family.ACTIVE_DIRECTORY;
    }

   private final Domain m_domain;

}
