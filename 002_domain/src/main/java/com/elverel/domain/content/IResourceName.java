package com.elverel.domain.content;

/**
 * The name and id of a resource whose permissions are shown.
 */
public interface IResourceName {
}
