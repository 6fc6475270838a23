package com.elverel.domain;

import java.util.List;

/**
 * One page of a result: the items of the page, the count of all matches and whether more
 * follow this page.
 */
public class PageOfItems<T> {
    public List<T> itemsInPage;
    public int totalCount;
    public boolean moreItems;

    public PageOfItems() {
    }

    public PageOfItems(List<T> itemsInPage, int totalCount, boolean moreItems) {
        this.itemsInPage = itemsInPage;
        this.totalCount = totalCount;
        this.moreItems = moreItems;
    }
}
