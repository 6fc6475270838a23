// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

// No date is ever produced by this stand-in; a copy keeps the fields of its source.
public class DateTime
{
    private int m_year;
    private int m_month;
    private int m_day;

    public DateTime(DateTime other)
    {
        m_year = other.m_year;
        m_month = other.m_month;
        m_day = other.m_day;
    }

    public int GetYear()
    {
        return m_year;
    }

    public int GetMonth()
    {
        return m_month;
    }

    public int GetDay()
    {
        return m_day;
    }
}
