// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

// Shape of a wrapped native pair; no pair is ever filled by this stand-in.
class NativePair<A, B>
{
    A m_first;
    B m_second;

    public A getFirst()
    {
        return m_first;
    }

    public B getSecond()
    {
        return m_second;
    }
}
