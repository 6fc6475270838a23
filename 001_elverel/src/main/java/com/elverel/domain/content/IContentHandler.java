package com.elverel.domain.content;

/**
 * Creates, changes and deletes content of one type.
 */
public interface IContentHandler {
}
