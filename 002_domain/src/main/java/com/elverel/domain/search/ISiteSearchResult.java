package com.elverel.domain.search;

/**
 * A site as listed to a user: its id, name and URL namespace.
 */
public interface ISiteSearchResult extends IGlobalSearchServiceItem {
    String getName();

    String getUrlNamespace();
}
