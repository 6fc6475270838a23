package com.elverel.domain.user;

/**
 * An authentication domain, as listed in search.
 */
public interface IDomainSearchResult {
}
