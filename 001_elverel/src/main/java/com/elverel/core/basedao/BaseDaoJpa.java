/*
 * Adds int-id conveniences on top of the generic JPA access: boxing overloads, a locked lookup,
 * and a batch lookup that finds the entity's id attribute name from the JPA metamodel.
 */
package com.elverel.core.basedao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.LockModeType;
import javax.persistence.metamodel.SingularAttribute;

/**
 * JPA data access for an entity with an int id.
 */
public abstract class BaseDaoJpa<T> extends GenericDaoJpa<T, Integer> implements IBaseDao<T> {

    protected BaseDaoJpa(Class<T> entityClass) {
        super(entityClass);
    }

    @Override
    public T findById(int id) {
        // Boxes the id and calls the generic findById(ID).
        return findById(Integer.valueOf(id));
    }

    @Override
    public T findById(int id, LockModeType lockMode) {
        return m_entityManager.find(m_entityClass, id, lockMode);
    }

    @Override
    public boolean deleteById(int id) {
        return deleteById(Integer.valueOf(id));
    }

    @Override
    public List<T> findByIds(Collection<Integer> ids) {
        // An empty id collection returns an empty list without running a query.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        String idName = null;
        // Scans the singular attributes for the one marked as id; with several, the last one found
        // is used.
        for (SingularAttribute<? super T, ?> attribute : m_entityManager.getMetamodel().entity(m_entityClass).getSingularAttributes()) {
            if (attribute.isId()) {
                idName = attribute.getName();
            }
        }
        // For an entity named Widget with id attribute id this runs "SELECT e FROM Widget e WHERE
        // e.id IN (?1)", binding the whole collection to ?1.
        return queryForMultipleResults("SELECT e FROM " + entityName() + " e WHERE e." + idName + " IN (?1)", ids);
    }
}
