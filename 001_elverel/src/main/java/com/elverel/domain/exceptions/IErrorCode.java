package com.elverel.domain.exceptions;

/**
 * A numbered domain error; implemented by the error-code enums.
 */
public interface IErrorCode
{
    int getErrorCode();
}
