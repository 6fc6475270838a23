/*
 * Pairs a required command id with an extract status that can change later; the constructor
 * rejects a null id or status, and two commands are equal only when both id and status match.
 */
package com.elverel.domain.extractdata.model;

import java.util.Objects;

public class ExtractCommand
{
    private final String m_commandId;
    private ExtractStatus m_status;

    public ExtractCommand(String commandId, ExtractStatus status)
    {
        Objects.requireNonNull(commandId, "Command id is mandatory");
        Objects.requireNonNull(status, "Extract status id is mandatory");

        m_commandId = commandId;
        m_status = status;
    }

    public String getCommandId()
    {
        return m_commandId;
    }

    public ExtractStatus getStatus()
    {
        return m_status;
    }

    public void setStatus(ExtractStatus status)
    {
        m_status = status;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof ExtractCommand))
        {
            return false;
        }

        final ExtractCommand other = (ExtractCommand)o;
        // Status is part of equality and hashing, so calling setStatus on a command held in a
        // HashSet or used as a HashMap key changes its hash and it can no longer be found there.
        return Objects.equals(m_commandId, other.m_commandId)
                && Objects.equals(m_status, other.m_status);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_commandId, m_status);
    }
}
