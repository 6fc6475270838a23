// Stand-in for the outside stored-object service: a kind of stored object, known by its name.
package com.elverel.sos;

import java.util.List;

public abstract class Type
{
    private final String m_name;

    protected Type(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public abstract List<String> list();

    public abstract Comparable getInitialIndex();
}
