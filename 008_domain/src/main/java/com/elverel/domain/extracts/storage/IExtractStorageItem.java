/*
 * Contract for one stored extract item. Two default methods derive the pointer and the encryption
 * flag from the type, name and key id getters.
 */
package com.elverel.domain.extracts.storage;

import com.google.common.base.Strings;

public interface IExtractStorageItem {
    /**
     * @return unique and constant id for this item
     */
    int getId();
    ExtractStorageItemType getType();
    /**
     * Builds a new pointer on each call, so a null type or an empty name throws here.
     */
    default ExtractPointer getPointer() { return new ExtractPointer(getType(), getName()); }
    String getName();
    /**
     * Treats a null or "" key id as unencrypted.
     */
    default boolean isEncrypted() { return !Strings.isNullOrEmpty(getEncryptionKeyId()); }
    String getEncryptionKeyId();
    Long getSize();
    Integer getSiteId();
}
