/*
 * Draft-capable content item that also exposes a content detail string.
 */
package com.elverel.domain.content;

public interface IMixedContentItem extends IContentItemWithDraft {
    String getContentDetail();
}
