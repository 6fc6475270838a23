package com.elverel.core.basedao;

import java.io.Serializable;

/**
 * Data access for an entity with an id of type ID.
 */
public interface IGenericDao<T, ID extends Serializable> {

    T findById(ID id);

    void persist(T entity);
}
