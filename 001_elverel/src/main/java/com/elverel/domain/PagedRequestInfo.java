package com.elverel.domain;

/**
 * An object to pass paged request information.
 * TokenType is a hint that this pageToken may be in the form of a continuation cursor or some other identifier.
 * It is recommended that the caller hint by using a descriptive name such as 'Integer offset' or 'String continuationToken'
 * depending on the implementation.
 *
 * @param <TokenType> Will be either ContinuationCursor or some other identifier.
 */
public class PagedRequestInfo<TokenType> {
    /**
     * The token is fixed after construction, but the page size can change. Neither constructor nor
     * setter checks its range, so zero or negative values pass through.
     */
    private final TokenType m_pageToken;
    private int m_pageSize;

    public PagedRequestInfo(TokenType pageToken, int pageSize) {
        this.m_pageToken = pageToken;
        this.m_pageSize = pageSize;
    }

    public TokenType getPageToken() {
        return m_pageToken;
    }

    public int getPageSize() {
        return m_pageSize;
    }

    public void setPageSize(int pageSize) {
        this.m_pageSize = pageSize;
    }
}
