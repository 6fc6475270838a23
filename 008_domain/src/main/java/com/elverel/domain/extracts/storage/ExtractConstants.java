package com.elverel.domain.extracts.storage;

public class ExtractConstants {

    /**
     * ExtractStorageItemType maps each type to one of these strings, and ExtractPointer.toString
     * prefixes names with it.
     */
    public static final String EXTRACT_SOS_TYPE = "extract";
    public static final String HYPER_SOS_TYPE = "hyper";
    public static final String TDE_SOS_TYPE = "tde";

    /**
    * TDE files always start with the following bytes: 0x20, 0x02, 0x01, 0x62, 0xA0, 0x1E, 0xAB, 0x07
    */
    public static final byte [] TDE_MAGIC = { 32, 2, 1, 98, -96, 30, -85, 7 };

    /**
    * HYPER files always start with the following bytes: 0x48, 0x79, 0x70, 0x65, 0x72, 0x08
    */
    public static final byte [] HYPER_MAGIC = { 72, 121, 112, 101, 114, 8 };
}
