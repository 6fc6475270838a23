package com.elverel.domain;

/**
 * Offset paging of a request: the index of the first item and the page size. Either may be null,
 * in which case the reader picks its default.
 */
public class PagingParams {
    public Integer startIndex;
    public Integer maxItems;

    public PagingParams() {
    }

    public PagingParams(Integer startIndex, Integer maxItems) {
        this.startIndex = startIndex;
        this.maxItems = maxItems;
    }
}
