/*
 * Pairs a system user with its scoped session attributes behind ISystemUserWithAttributes. Unlike
 * the other wrappers here, neither value is checked for null.
 */
package com.elverel.domain.user;

import com.elverel.domain.user.auth.ScopedSessionAttributes;

public final class SystemUserWithAttributesImpl implements ISystemUserWithAttributes
{
    private final ISystemUser m_sysUser;
    private final ScopedSessionAttributes m_scopedSessionAttributes;

    private SystemUserWithAttributesImpl(ISystemUser sysUser, ScopedSessionAttributes scopedSessionAttributes)
    {
        m_sysUser = sysUser;
        m_scopedSessionAttributes = scopedSessionAttributes;
    }

    /**
     * Passes both arguments through unchanged, so a null argument comes back from the matching
     * getter.
     */
    public static ISystemUserWithAttributes getISystemUserWithAttributes(ISystemUser systemUser, ScopedSessionAttributes attributes)
    {
        return new SystemUserWithAttributesImpl(systemUser, attributes);
    }

    @Override
    public ISystemUser getSystemUser()
    {
        return m_sysUser;
    }

    @Override
    public ScopedSessionAttributes getScopedSessionAttributes()
    {
        return m_scopedSessionAttributes;
    }
}
