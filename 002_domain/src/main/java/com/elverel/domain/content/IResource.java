package com.elverel.domain.content;

/**
 * Content that permissions apply to.
 */
public interface IResource {

    enum Type {
        PROJECT,
        WORKBOOK,
        VIEW,
        DATASOURCE
    }

    int getId();
}
