package com.elverel.domain.extracts.storage;

/**
 * A type of a unit of storage.  It may be either an extract folder (i.e. a set of TDE files) or a single TDE file or a
 * single HyperDB database.
 */
public enum ExtractStorageItemType {
    /**
     * getSosType supplies the prefix in ExtractPointer.toString, so TDE_FILE gives "tde:name".
     */
    EXTRACT_FOLDER(ExtractConstants.EXTRACT_SOS_TYPE),
    HYPER_DATABASE(ExtractConstants.HYPER_SOS_TYPE),
    TDE_FILE(ExtractConstants.TDE_SOS_TYPE),
    ;

    private final String m_sosType;

    private ExtractStorageItemType(String sosType) {
        m_sosType = sosType;
    }

    public String getSosType() {
        return m_sosType;
    }
}
