/*
 * A DomainException subclass with no members of its own, caught by its type.
 */
package com.elverel.domain.content;

import com.elverel.domain.exceptions.DomainException;

public class ResourceNotFoundException extends DomainException
{
}
