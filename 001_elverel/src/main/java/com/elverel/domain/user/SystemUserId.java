package com.elverel.domain.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The id of a system (server) user, kept apart from site user ids by type. The "unsafe"
 * conversions are the only way to and from the plain int.
 */
public final class SystemUserId implements Serializable
{
    public static final SystemUserId MINUS_ONE = new SystemUserId(-1);
    public static final SystemUserId ZERO = new SystemUserId(0);
    public static final SystemUserId ONE = new SystemUserId(1);

    private final int m_id;

    private SystemUserId(int id)
    {
        m_id = id;
    }

    public static SystemUserId unsafeFromInt(int id)
    {
        return new SystemUserId(id);
    }

    public static List<SystemUserId> unsafeFromInt(List<Integer> ids)
    {
        List<SystemUserId> result = new ArrayList<>(ids.size());
        for (Integer id : ids) {
            result.add(new SystemUserId(id));
        }
        return result;
    }

    public static List<Integer> unsafeToInt(Collection<SystemUserId> ids)
    {
        List<Integer> result = new ArrayList<>(ids.size());
        for (SystemUserId id : ids) {
            result.add(id.m_id);
        }
        return result;
    }

    public int unsafeToInt()
    {
        return m_id;
    }

    /**
     * The id system users are indexed under for search.
     */
    public int getSearchId()
    {
        return m_id;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof SystemUserId && ((SystemUserId) obj).m_id == m_id;
    }

    @Override
    public int hashCode()
    {
        return Integer.hashCode(m_id);
    }

    @Override
    public String toString()
    {
        return Integer.toString(m_id);
    }
}
