// Stand-in for the outside certificate library: a certificate or key failed a validator.
package com.tableau.certificates.validation.exceptions;

public class ValidationException extends Exception
{
    public ValidationException(String message)
    {
        super(message);
    }
}
