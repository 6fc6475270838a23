/*
 * Two constructors: one takes only a message, the other also chains the underlying cause so its
 * stack trace is kept.
 */
package com.elverel.domain.user.exceptions;

/**
 * Checked: no unexpired trusted ticket matches.
 */
public class TicketNotFoundException extends Exception
{
    public TicketNotFoundException(String message)
    {
        super(message);
    }

    public TicketNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
