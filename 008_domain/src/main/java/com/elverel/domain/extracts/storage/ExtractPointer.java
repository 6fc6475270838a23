/*
 * Value type naming one storage item by its type and name. Those two fields alone decide equality
 * and hash code, so two pointers built separately with the same type and name match as set
 * elements or map keys.
 */
package com.elverel.domain.extracts.storage;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * An extract pointer is an immutable identifier for a single extract storage item, made of its type and its
 * non-empty name.
 */
public final class ExtractPointer {

    private final ExtractStorageItemType m_type;
    private final String m_name;

    public ExtractPointer(ExtractStorageItemType type, String name) {
        Preconditions.checkNotNull(type);
        // Rejects a null or "" name with IllegalArgumentException. Because of this check, equals
        // can call m_name.equals without first testing the name for null.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
        m_type = type;
        m_name = name;
    }

    /**
     * Copies the item's type and name, so the same checks apply; the pointer keeps no reference to
     * the item.
     */
    public ExtractPointer(IExtractStorageItem item) {
        this(item.getType(), item.getName());
    }

    public static ExtractPointer extractsDescriptor(String extractsDescriptor) {
        return new ExtractPointer(ExtractStorageItemType.EXTRACT_FOLDER, extractsDescriptor);
    }

    public ExtractStorageItemType getType() {
        return m_type;
    }

    public String getName() {
        return m_name;
    }

    public boolean hasType(ExtractStorageItemType type) {
        return m_type == type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_type, m_name);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without throwing.
        if (!(obj instanceof ExtractPointer)) {
            return false;
        }
        ExtractPointer other = (ExtractPointer)obj;
        return (m_type == other.m_type) && (m_name.equals(other.m_name));
    }

    @Override
    public String toString() {
        // Prints the type's storage code, then a colon, then the name: an EXTRACT_FOLDER pointer
        // named "abc" prints as "extract:abc".
        return m_type.getSosType() + ":" + m_name;
    }

}
