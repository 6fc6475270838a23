/*
 * Common read contract for a content item: identity, type, names, owner, timestamps, description,
 * a boxed parent project id that can be null, and tags.
 */
package com.elverel.domain.content;

import com.elverel.domain.search.ISiteSearchServiceItem;

import java.util.Collection;
import java.util.Date;

public interface IContentItem extends ISiteSearchServiceItem {
    String getLuid();

    ContentType getType();

    String getName();

    String getContainerName();

    int getOwnerId();

    Date getCreatedAt();

    Date getUpdatedAt();

    String getDescription();

    Integer getParentProjectId();

    Collection<String> getTags();
}
