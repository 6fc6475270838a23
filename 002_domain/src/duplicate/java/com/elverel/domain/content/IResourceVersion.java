package com.elverel.domain.content;

import java.util.Date;

/**
 * Numeric getters return boxed types, so callers must handle null before unboxing.
 */
public interface IResourceVersion {
    Integer getSiteId();
    Integer getContentId();
    Integer getPublisherId();
    Integer getVersionNumber();

    Date getPublishedAt();
    Long getSize();
    
    /**
     * Returns the storage key of the content of this version
     */
    String getContentKey();
    
    /**
     * A version record still exists and is still returned when this reports that its stored
     * content was deleted.
     */
    boolean isContentDeleted();
    boolean isCurrentVersion();
}
