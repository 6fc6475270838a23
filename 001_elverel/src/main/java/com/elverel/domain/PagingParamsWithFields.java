package com.elverel.domain;

import java.util.List;

/**
 * Keyset paging: the page size and, for each sort field, the value of the last entity already
 * returned, so the next page starts after it.
 */
public class PagingParamsWithFields {
    public List<LastEntityCursor> lastEntityCursor;
    public Integer maxItems;

    public PagingParamsWithFields(List<LastEntityCursor> lastEntityCursor, Integer maxItems) {
        this.lastEntityCursor = lastEntityCursor;
        this.maxItems = maxItems;
    }
}
