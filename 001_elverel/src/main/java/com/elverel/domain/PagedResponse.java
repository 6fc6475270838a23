package com.elverel.domain;

import java.util.List;

/**
 * An object to pass paged response information.
 * TokenType is a hint that this nextPageToken may be in the form of a continuation cursor or some other identifier.
 * It is recommended that the caller hint by using a descriptive name such as 'Integer nextOffset' or 'String continuationToken'
 * depending on the implementation.
 *
 * @param <ItemType> The type of the item that was requested.
 * @param <TokenType> Will be either ContinuationCursor or some other identifier.
 */
public class PagedResponse<ItemType, TokenType> {
    /**
     * The list is stored as passed and getItems returns that same list, so changes made by either
     * side are visible to the other.
     */
    private final List<ItemType> m_items;
    private final TokenType m_nextPageToken;

    public PagedResponse(List<ItemType> items, TokenType nextPageToken) {
        this.m_items = items;
        this.m_nextPageToken = nextPageToken;
    }

    public List<ItemType> getItems() {
        return m_items;
    }

    public TokenType getNextPageToken() {
        return m_nextPageToken;
    }
}
