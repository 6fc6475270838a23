package com.elverel.domain.content;

/**
 * A project, the folder that holds workbooks, views and data sources.
 */
public interface IProject {
    int getOwnerId();
}
