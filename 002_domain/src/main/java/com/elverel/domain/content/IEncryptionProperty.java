package com.elverel.domain.content;

/**
 * The encryption a site's stored secrets are encrypted with.
 */
public interface IEncryptionProperty {
}
