package com.elverel.domain.content;

/**
 * Finds content of one type.
 */
public interface IContentLookup {
}
