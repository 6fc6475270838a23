package com.elverel.domain.search;

/**
 * A search item that belongs to one site (users, groups, favorites, content).
 */
public interface ISiteSearchServiceItem extends ISearchServiceItem {
    int getSiteId();
}
