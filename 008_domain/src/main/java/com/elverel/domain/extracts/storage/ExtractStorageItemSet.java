/*
 * Non-empty collection of storage items backed by an ImmutableList, so item order is kept.
 * Instances come from singleton() or the Builder, and both go through the private constructor's
 * checks. It answers encryption queries over its items, and toLocator() turns it into an
 * ExtractLocator of type-and-name pointers.
 */
package com.elverel.domain.extracts.storage;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.elverel.util.ImmutableListWrapper;

import java.util.Objects;

public final class ExtractStorageItemSet extends ImmutableListWrapper<IExtractStorageItem> {

    private ExtractStorageItemSet(ImmutableList<IExtractStorageItem> items) {
        super(items);
        // Runs after super(items): an empty list fails with IllegalArgumentException and a null
        // item fails with NullPointerException, before any instance is returned.
        Preconditions.checkArgument(!items.isEmpty(), "empty ExtractStorageItemSet is not allowed");
        items.forEach(ep -> Objects.requireNonNull(ep, "extract storage item may not be null"));
    }

    public boolean containsEncryptedExtracts() {
        // Returns true at the first item with a non-null, non-empty key id.
        return stream().anyMatch(IExtractStorageItem::isEncrypted);
    }

    /**
     * Looks only at EXTRACT_FOLDER items and skips those with a null key id. It returns the first
     * remaining id in list order, or null if none is left; encrypted items of other types are
     * ignored.
     */
    public String getEncryptionKeyId() {
        return stream().filter(esi -> esi.getType() == ExtractStorageItemType.EXTRACT_FOLDER)
                       .map(IExtractStorageItem::getEncryptionKeyId).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public static ExtractStorageItemSet singleton(IExtractStorageItem item) {
        Preconditions.checkNotNull(item);
        return new ExtractStorageItemSet(ImmutableList.of(item));
    }

    /**
     * Sizes the builder to this list, then adds each item's type and name in order. Because this
     * list is never empty, the locator's non-empty check passes.
     */
    public ExtractLocator toLocator() {
        ExtractLocator.Builder builder = ExtractLocator.builderWithExpectedSize(size());
        for (IExtractStorageItem item : m_items) {
            builder.add(item.getType(), item.getName());
        }
        return builder.build();
    }

    public static ExtractStorageItemSet.Builder builder() {
        return new ExtractStorageItemSet.Builder(0);
    }

    public static ExtractStorageItemSet.Builder builderWithExpectedSize(int expectedSize) {
        return new ExtractStorageItemSet.Builder(expectedSize);
    }

    /**
     * Hands the private constructor to the shared builder base, so sets built this way get the
     * same empty and null checks.
     */
    public static final class Builder extends ImmutableListWrapper.Builder<ExtractStorageItemSet, ExtractStorageItemSet.Builder, IExtractStorageItem> {
        private Builder(int expectedSize) {
            super(ExtractStorageItemSet::new, expectedSize);
        }
    }

    @Override
    public String toString() {
        return m_items.toString();
    }

}
