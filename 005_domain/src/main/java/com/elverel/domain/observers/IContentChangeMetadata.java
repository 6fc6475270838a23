package com.elverel.domain.observers;

import com.elverel.domain.content.ContentType;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Date;

/**
 * Captures important metadata from a Content lifecycle event
 *
 */
public interface IContentChangeMetadata
{
    /**
     * Only these two event kinds are declared, so a switch over getEventType() with both cases
     * covers every value.
     */
    enum ContentLifeCycleEventType
    {
        Special, Delete;
    }
    
    /**
     * Returns the type of Content Life Cycle Event.
     *
     * @return  The ContentLifeCycleEventType of this metadata.
     */
    ContentLifeCycleEventType getEventType();

    /**
     * Returns the ID of the Content associated with this metadata.
     *
     * @return  The ID of the Content associated with this metadata.
     */
    int getContentId();

    /**
     * Returns the type of Content associated with this metadata.
     *
     * @return  The ContentType of the Content associated with this metadata.
     */
    ContentType getContentType();

    /**
     * Returns the authenticated user
     *
     * @return  The authenticated user
     */
    IAuthenticatedUser getAuthenticatedUser();

    /**
     * Returns the timestamp metadata associated with content change.
     *
     * @return  The Date when the content change event occur.
     */
    Date getChangeTimestamp();
}
