package com.elverel.domain.content.datasources;

/**
 * What the user deletion needs of published data sources.
 */
public interface IDatasourceService {
    void deferModifiedByUserForeignKeyConstraint();
}
