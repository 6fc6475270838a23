package com.elverel.core.basedao;

import java.util.Collection;
import java.util.List;

import javax.persistence.LockModeType;

/**
 * Data access for an entity with an int id.
 */
public interface IBaseDao<T> {

    /**
     * The entity with the id, or null.
     */
    T findById(int id);

    T findById(int id, LockModeType lockMode);

    void persist(T entity);

    T merge(T entity);

    void refresh(T entity);

    /**
     * Deletes the entity with the id; false when there is none.
     */
    boolean deleteById(int id);

    /**
     * The entities with the given ids; ids without an entity are left out.
     */
    List<T> findByIds(Collection<Integer> ids);

    long getAllCount();
}
