/*
 * Holds an extract status with a message and never changes after construction; unlike
 * ExtractCommand, the constructor accepts null for either value.
 */
package com.elverel.domain.extractdata.model;

public class ExtractCommandStatus
{
    private final ExtractStatus m_status;
    private final String m_message;

    public ExtractCommandStatus(ExtractStatus status,
                                String message)
    {
        m_status = status;
        m_message = message;
    }

    public ExtractStatus getStatus()
    {
        return m_status;
    }

    public String getMessage()
    {
        return m_message;
    }
}
