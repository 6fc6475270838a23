package com.elverel.domain.content;

/**
 * A view saved by a user with their own filters and selections.
 */
public interface ICustomizedView {
}
