package com.elverel.domain;

import java.util.List;

/**
 * One keyset page: the items, the cursor to ask for the next page with, whether more follow and
 * the count of all matches (null when it was not asked for).
 */
public class PageOfItemsWithPagingParamsFields<T> {
    public final List<T> itemsInPage;
    public final PagingParamsWithFields pagingParams;
    public final boolean moreItems;
    public final Integer totalCount;

    public PageOfItemsWithPagingParamsFields(List<T> itemsInPage, PagingParamsWithFields pagingParams,
                                             boolean moreItems, Integer totalCount) {
        this.itemsInPage = itemsInPage;
        this.pagingParams = pagingParams;
        this.moreItems = moreItems;
        this.totalCount = totalCount;
    }
}
