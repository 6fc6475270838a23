/*
 * Domain exception built only through its implicit constructor, so it has no code and no message.
 */
package com.elverel.domain.exception;

import com.elverel.domain.exceptions.DomainException;

public class InvalidCapabilityException extends DomainException
{
}
