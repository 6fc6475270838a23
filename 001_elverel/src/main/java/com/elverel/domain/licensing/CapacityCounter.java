/*
 * Immutable capacity values built from nullable Integers. Arithmetic returns new instances through
 * valueOf, working in long and clamping with Guava's saturatedCast before narrowing back to int.
 */
package com.elverel.domain.licensing;

import com.google.common.primitives.Ints;

import java.util.Collection;

/**
 * A licence capacity: a count of seats (negative when over-used) or UNLIMITED, which no addition
 * or subtraction changes. Sums saturate at the int range. intValue() of UNLIMITED is
 * Integer.MAX_VALUE.
 */
public final class CapacityCounter
{
    public static final CapacityCounter ZERO = new CapacityCounter(0, false);
    /**
     * The flag, not the number, marks a counter as unlimited. A finite counter holding
     * Integer.MAX_VALUE has the same intValue but still takes part in arithmetic.
     */
    public static final CapacityCounter UNLIMITED = new CapacityCounter(Integer.MAX_VALUE, true);

    private final int m_value;
    private final boolean m_unlimited;

    private CapacityCounter(int value, boolean unlimited)
    {
        m_value = value;
        m_unlimited = unlimited;
    }

    /**
     * A null capacity (no limit set) is UNLIMITED.
     */
    public static CapacityCounter valueOf(Integer value)
    {
        return value == null ? UNLIMITED : new CapacityCounter(value, false);
    }

    public static CapacityCounter sum(Collection<CapacityCounter> counters)
    {
        CapacityCounter sum = ZERO;
        for (CapacityCounter counter : counters)
        {
            sum = sum.plus(counter);
        }
        return sum;
    }

    public static CapacityCounter min(CapacityCounter a, CapacityCounter b)
    {
        // An unlimited b always yields a, and ties between finite values also go to a. Example:
        // min(5, UNLIMITED) is 5, and min(UNLIMITED, 3) is 3.
        return b.m_unlimited || (!a.m_unlimited && a.m_value <= b.m_value) ? a : b;
    }

    public CapacityCounter plus(int value)
    {
        return plus(valueOf(value));
    }

    public CapacityCounter plus(CapacityCounter other)
    {
        // Either side being unlimited wins. Example: 2147483000 plus 1000 is 2147484000 as a long,
        // which saturates to 2147483647.
        return m_unlimited || other.m_unlimited ? UNLIMITED : valueOf(Ints.saturatedCast((long) m_value + other.m_value));
    }

    public CapacityCounter minus(int value)
    {
        return minus(valueOf(value));
    }

    public CapacityCounter minus(CapacityCounter other)
    {
        // Only this counter's own flag is checked: an unlimited counter stays unlimited whatever
        // is subtracted from it.
        return m_unlimited ? UNLIMITED : valueOf(Ints.saturatedCast((long) m_value - other.m_value));
    }

    public CapacityCounter abs()
    {
        // Taking abs of the long avoids the int overflow of abs(Integer.MIN_VALUE); the resulting
        // 2147483648 then saturates to 2147483647.
        return m_unlimited ? UNLIMITED : valueOf(Ints.saturatedCast(Math.abs((long) m_value)));
    }

    public boolean isNegative()
    {
        return lessThan(0);
    }

    public boolean isPositive()
    {
        return greaterThan(0);
    }

    public boolean greaterThan(int value)
    {
        // An unlimited counter is greater than any int.
        return m_unlimited || m_value > value;
    }

    public boolean lessThan(int value)
    {
        // An unlimited counter is never less than any int.
        return !m_unlimited && m_value < value;
    }

    public int intValue()
    {
        return m_value;
    }

    @Override
    public String toString()
    {
        return m_unlimited ? "UNLIMITED" : Integer.toString(m_value);
    }
}
