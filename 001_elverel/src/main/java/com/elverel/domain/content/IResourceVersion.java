/*
 * Read-only view of one stored version record: site, content, publisher, version number, publish
 * time, size, key, and deletion and current-version flags.
 */
package com.elverel.domain.content;

import java.util.Date;

public interface IResourceVersion {

    public Integer getSiteId();

    public Integer getContentId();

    public Integer getPublisherId();

    public Integer getVersionNumber();

    public Date getPublishedAt();

    public Long getSize();

    public String getContentKey();

    public String getSosType();

    public boolean isContentDeleted();

    public boolean isCurrentVersion();

}
