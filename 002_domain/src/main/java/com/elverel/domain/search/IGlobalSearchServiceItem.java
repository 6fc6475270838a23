package com.elverel.domain.search;

/**
 * A search item that belongs to no single site (such as a site itself).
 */
public interface IGlobalSearchServiceItem extends ISearchServiceItem {
}
