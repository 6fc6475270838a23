package com.elverel.domain.extracts;

/**
 * Exception thrown when an encrypted extract is requested but
 * we aren't licensed to do so.
 */
public class ExtractEncryptionNotLicensedException extends RuntimeException
{
}
