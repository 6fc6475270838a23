package com.elverel.core.basedao;

/**
 * Operations on the shared persistence context itself rather than on one entity type.
 */
public interface IPersistenceContextDao {

    /**
     * Writes all pending changes of the persistence context to the database.
     */
    void flush();
}
