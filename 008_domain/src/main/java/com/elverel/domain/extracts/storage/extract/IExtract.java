/*
 * Declares the getters for a stored extract: descriptor, owning workbook or datasource, site,
 * encryption key id, size, sessions and a structural object, redeclaring several inherited from
 * IExtractStorageItem.
 */
package com.elverel.domain.extracts.storage.extract;

import com.elverel.domain.extracts.storage.IExtractSession;
import com.elverel.domain.extracts.storage.IExtractStorageItem;

import java.util.List;

public interface IExtract extends IExtractStorageItem {
    @Override
    int getId();
    
    public String getDescriptor();

    /**
     * Workbook and datasource ids are boxed Integer, so either may be null.
     */
    public Integer getWorkbookId();

    public Integer getDatasourceId();

    @Override
    public Integer getSiteId();

    @Override
    public String getEncryptionKeyId();

    @Override
    public Long getSize();

    List<IExtractSession> getExtractSessions();

    Object getStructuralObject();
}
