/*
 * Holds a suggested refresh option with two independent flags for online sync and server refresh
 * support, all set once in the constructor since no setter exists. equals and hashCode use the
 * same three fields, so two instances built from equal arguments match as map or set keys, and
 * toString prints all three for logs.
 */
package com.elverel.domain.content;

import java.util.Objects;

public class RefreshOptions
{
    /**
     * Each constant carries an explicit integer, 0 through 4 in declaration order, so getIntValue
     * does not shift if constants are reordered.
     */
    public enum SuggestedOption
    {
        FEATURE_DISABLED(0),
        NOT_SUPPORTED(1),
        LIVE_CONNECTION(2),
        SERVER(3),
        ONLINE_SYNC(4);

        private int m_intValue;

        private SuggestedOption(int intValue)
        {
            m_intValue = intValue;
        }

        public int getIntValue()
        {
            return m_intValue;
        }
    }

    private SuggestedOption m_suggestion;
    private boolean m_serverRefreshSupported;
    private boolean m_onlineSyncSupported;

    /**
     * The boolean order here is online sync before server refresh, the reverse of the field
     * declarations.
     */
    public RefreshOptions(SuggestedOption suggestedOption, boolean onlineSyncSupported,
                          boolean serverRefreshSupported)
    {
        m_suggestion = suggestedOption;
        m_onlineSyncSupported = onlineSyncSupported;
        m_serverRefreshSupported = serverRefreshSupported;
    }

    public SuggestedOption getSuggestion()
    {
        return m_suggestion;
    }

    public boolean isServerRefreshSupported()
    {
        return this.m_serverRefreshSupported;
    }

    public boolean isOnlineSyncSupported()
    {
        return this.m_onlineSyncSupported;
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof RefreshOptions))
        {
            return false;
        }

        final RefreshOptions other = (RefreshOptions) obj;

        return Objects.equals(this.m_suggestion, other.m_suggestion) &&
               Objects.equals(this.m_serverRefreshSupported, other.m_serverRefreshSupported) &&
               Objects.equals(this.m_onlineSyncSupported, other.m_onlineSyncSupported);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_suggestion, m_serverRefreshSupported, m_onlineSyncSupported);
    }

    @Override
    public String toString()
    {
        return String.format("[%s: suggestion: %s, onlineSyncSupported: %b, serverRefreshSupported: %b]",
            this.getClass().getSimpleName(), m_suggestion, m_onlineSyncSupported, m_serverRefreshSupported);
    }

}
