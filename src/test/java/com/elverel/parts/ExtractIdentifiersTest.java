/*
 * Tests the extract identifier types. A set of storage items is built and turned into a locator of
 * pointers, the locator's lookups and factory methods are checked, and null or empty input is
 * shown to be rejected. The item helper creates anonymous storage items whose size and site id are
 * both 1 and whose id is the hash of the name, so only the type, name and key id vary between
 * items.
 */
package com.elverel.parts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.elverel.domain.extracts.storage.ExtractLocator;
import com.elverel.domain.extracts.storage.ExtractPointer;
import com.elverel.domain.extracts.storage.ExtractStorageItemSet;
import com.elverel.domain.extracts.storage.ExtractStorageItemType;
import com.elverel.domain.extracts.storage.IExtractStorageItem;

/** P04: extract pointers, locators and storage item sets. */
class ExtractIdentifiersTest
{
    /**
     * The id comes from the name, so two items with the same name also share an id.
     */
    private static IExtractStorageItem item(ExtractStorageItemType type, String name, String keyId)
    {
        return new IExtractStorageItem()
        {
            public int getId() { return name.hashCode(); }
            public ExtractStorageItemType getType() { return type; }
            public String getName() { return name; }
            public String getEncryptionKeyId() { return keyId; }
            public Long getSize() { return 1L; }
            public Integer getSiteId() { return 1; }
        };
    }

    @Test
    void itemSetBecomesLocator()
    {
        // The two folder items share a name and differ only in key id; the set still holds all
        // three.
        ExtractStorageItemSet items = ExtractStorageItemSet.builder()
            .add(item(ExtractStorageItemType.HYPER_DATABASE, "db", null))
            .add(item(ExtractStorageItemType.EXTRACT_FOLDER, "folder", null))
            .add(item(ExtractStorageItemType.EXTRACT_FOLDER, "folder", "key-1"))
            .build();
        assertEquals(3, items.size());
        assertTrue(items.containsEncryptedExtracts());
        // The one item that has a key supplies the set's key id.
        assertEquals("key-1", items.getEncryptionKeyId());

        ExtractLocator locator = items.toLocator();
        // The locator keeps one pointer per type and name, so both folder items become a single
        // "extract:folder", and pointers keep insertion order.
        assertEquals(List.of("hyper:db", "extract:folder"), locator.stream().map(ExtractPointer::toString).collect(Collectors.toList()));
        assertTrue(locator.hasType(ExtractStorageItemType.EXTRACT_FOLDER));
        assertFalse(locator.hasType(ExtractStorageItemType.TDE_FILE));
        // The descriptor for encryption is the name of the EXTRACT_FOLDER pointer.
        assertEquals("folder", locator.getExtractsDescriptorForEncryption());
        assertEquals(locator.stream().collect(Collectors.toList()), ExtractLocator.fromExtracts(items).stream().collect(Collectors.toList()));
        // A locator with no EXTRACT_FOLDER pointer has no descriptor for encryption.
        assertNull(ExtractLocator.singleton(new ExtractPointer(ExtractStorageItemType.TDE_FILE, "t")).getExtractsDescriptorForEncryption());
        assertEquals(ExtractPointer.extractsDescriptor("d"), ExtractLocator.fromExtractsDescriptor("d").stream().findFirst().get());
    }

    @Test
    void pointerIdentityAndRejectedInput()
    {
        // The type is part of pointer equality, so the same name with a different type gives a
        // different pointer.
        assertNotEquals(new ExtractPointer(ExtractStorageItemType.HYPER_DATABASE, "a"), new ExtractPointer(ExtractStorageItemType.TDE_FILE, "a"));
        assertFalse(ExtractStorageItemSet.singleton(item(ExtractStorageItemType.TDE_FILE, "t", null)).containsEncryptedExtracts());

        // A null descriptor, an empty locator builder and an empty item set are each refused with
        // IllegalArgumentException, while a null pointer gives NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> ExtractLocator.fromExtractsDescriptor(null));
        assertThrows(IllegalArgumentException.class, () -> ExtractLocator.builder().build());
        assertThrows(IllegalArgumentException.class, () -> ExtractStorageItemSet.builderWithExpectedSize(2).build());
        assertThrows(NullPointerException.class, () -> ExtractLocator.singleton(null));
    }
}
