package com.elverel.domain.search;

/**
 * An item the search index holds, found by its id. Users, groups and content implement getId()
 * as an int, so the id is declared as one here.
 */
public interface ISearchServiceItem {
    int getId();
}
