package com.elverel.domain.extracts.storage;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.elverel.util.ImmutableSetWrapper;

import java.util.Objects;

/**
 * An extract locator is an immutable, non-empty set of extract pointers, identifying a collection of extract storage
 * items to be associated with a content item.
 */
public final class ExtractLocator extends ImmutableSetWrapper<ExtractPointer> {

    /**
     * This is the only constructor, so every instance, including builder-made ones, is non-empty
     * and has no null pointers. The checks follow super because Java requires super first.
     */
    private ExtractLocator(ImmutableSet<ExtractPointer> items) {
        super(items);
        Preconditions.checkArgument(!items.isEmpty(), "empty ExtractLocator is not allowed");
        items.forEach(ep -> Objects.requireNonNull(ep, "extract pointer may not be null"));
    }

    /**
     * @return true if and only if the locator contains a pointer of the given type
     */
    public boolean hasType(ExtractStorageItemType type) {
        return m_items.stream().anyMatch(p -> p.hasType(type));
    }

    /**
     * @return the name of the first extract folder pointer in this locator, or null if the locator has none
     */
    public String getExtractsDescriptorForEncryption() {
        // ImmutableSet keeps insertion order, so "first" means the earliest-added EXTRACT_FOLDER
        // pointer.
        return this.stream()
            .filter(p -> p.hasType(ExtractStorageItemType.EXTRACT_FOLDER))
            .map(ExtractPointer::getName)
            .findFirst()
            .orElse(null);
    }

    public static ExtractLocator fromExtractsDescriptor(String extractsDescriptor) {
        // The descriptor becomes the pointer name, so a null or empty descriptor throws
        // IllegalArgumentException in ExtractPointer.
        return singleton(new ExtractPointer(ExtractStorageItemType.EXTRACT_FOLDER, extractsDescriptor));
    }

    public static ExtractLocator fromExtracts(ExtractStorageItemSet extracts) {
        // ImmutableSet.copyOf drops equal pointers, so items sharing a type and name collapse into
        // one entry. An empty item set cannot reach here.
        return new ExtractLocator(ImmutableSet.copyOf(extracts.stream().map(ExtractPointer::new).iterator()));
    }

    public static ExtractLocator singleton(ExtractPointer p) {
        Preconditions.checkNotNull(p);
        return new ExtractLocator(ImmutableSet.of(p));
    }

    public static ExtractLocator.Builder builder() {
        return new ExtractLocator.Builder(0);
    }

    public static ExtractLocator.Builder builderWithExpectedSize(int expectedSize) {
        return new ExtractLocator.Builder(expectedSize);
    }

    public static final class Builder extends ImmutableSetWrapper.Builder<ExtractLocator, ExtractLocator.Builder, ExtractPointer> {
        private Builder(int expectedSize) {
            super(ExtractLocator::new, expectedSize);
        }

        public ExtractLocator.Builder add(ExtractStorageItemType type, String name) {
            return add(new ExtractPointer(type, name));
        }

        public ExtractLocator.Builder add(IExtractStorageItem extract) {
            return add(extract.getPointer());
        }

    }

    @Override
    public String toString() {
        return m_items.toString();
    }
}
