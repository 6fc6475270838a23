package com.elverel.domain.content;

/**
 * A content item that can have an unpublished draft.
 */
public interface IContentItemWithDraft extends IContentItem {
}
