// Stand-in for the outside stored-object service: a kind of stored object that can be listed.
package com.elverel.sos;

import java.util.List;

public abstract class Type
{
    protected Type(String name)
    {
    }

    public abstract List<String> list();

    public abstract Comparable getInitialIndex();
}
