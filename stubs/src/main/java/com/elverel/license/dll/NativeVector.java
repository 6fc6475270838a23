// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

import java.util.ArrayList;
import java.util.List;

// Shape of a wrapped native vector.
class NativeVector<E>
{
    final List<E> m_items = new ArrayList<>();

    public int size()
    {
        return m_items.size();
    }

    public E get(int index)
    {
        return m_items.get(index);
    }
}
