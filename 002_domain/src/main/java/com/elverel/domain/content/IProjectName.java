package com.elverel.domain.content;

/**
 * The name of a project, as listed in search.
 */
public interface IProjectName {
}
