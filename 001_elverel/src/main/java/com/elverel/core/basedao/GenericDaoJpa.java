package com.elverel.core.basedao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * JPA data access for one entity class over the shared "workgroup" persistence unit. The query
 * helpers bind their arguments to the positional parameters ?1, ?2, ... in order.
 */
public abstract class GenericDaoJpa<T, ID extends Serializable> implements IGenericDao<T, ID> {

    @PersistenceContext(unitName = "workgroup")
    protected EntityManager m_entityManager;

    final Class<T> m_entityClass;

    protected GenericDaoJpa(Class<T> entityClass) {
        m_entityClass = entityClass;
    }

    @Override
    public T findById(ID id) {
        return m_entityManager.find(m_entityClass, id);
    }

    @Override
    public void persist(T entity) {
        m_entityManager.persist(entity);
    }

    public T merge(T entity) {
        return m_entityManager.merge(entity);
    }

    public void refresh(T entity) {
        m_entityManager.refresh(entity);
    }

    public boolean deleteById(ID id) {
        T entity = findById(id);
        if (entity == null) {
            return false;
        }
        m_entityManager.remove(entity);
        return true;
    }

    public long getAllCount() {
        return queryForCount("SELECT COUNT(e) FROM " + entityName() + " e");
    }

    String entityName() {
        return m_entityManager.getMetamodel().entity(m_entityClass).getName();
    }

    /**
     * The only result, or null when there is none; more than one throws NonUniqueResultException.
     */
    protected T queryForSingleResult(String jpql, Object... params) {
        return singleResultFromList(queryForNResults(jpql, 2, params));
    }

    /**
     * The first result, or null when there is none.
     */
    protected T queryForTop1Result(String jpql, Object... params) {
        List<T> results = queryForNResults(jpql, 1, params);
        return results.isEmpty() ? null : results.get(0);
    }

    protected List<T> queryForMultipleResults(String jpql, Object... params) {
        return bind(m_entityManager.createQuery(jpql, m_entityClass), params).getResultList();
    }

    protected List<T> queryForNResults(String jpql, int maxResults, Object... params) {
        return bind(m_entityManager.createQuery(jpql, m_entityClass), params).setMaxResults(maxResults).getResultList();
    }

    /**
     * Runs native SQL whose rows map to the entity class.
     */
    @SuppressWarnings("unchecked")
    protected List<T> queryForMultipleResultsNative(String sql, Object... params) {
        return bind(m_entityManager.createNativeQuery(sql, m_entityClass), params).getResultList();
    }

    protected Long queryForCount(String jpql, Object... params) {
        return ((Number) bind(m_entityManager.createQuery(jpql), params).getSingleResult()).longValue();
    }

    /**
     * The first entity whose fields equal the given values, or null. Each row of the array is a
     * {field name, value} pair; a null value matches a null field.
     */
    protected T findMatchByFields(Object[][] fieldValuePairs) {
        StringBuilder jpql = new StringBuilder("SELECT e FROM ").append(entityName()).append(" e");
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < fieldValuePairs.length; i++) {
            Object[] pair = fieldValuePairs[i];
            jpql.append(i == 0 ? " WHERE e." : " AND e.").append(pair[0]);
            if (pair[1] == null) {
                jpql.append(" IS NULL");
            } else {
                values.add(pair[1]);
                jpql.append(" = ?").append(values.size());
            }
        }
        return queryForTop1Result(jpql.toString(), values.toArray());
    }

    /**
     * The single element of the list, or null when it is empty; more than one throws
     * NonUniqueResultException.
     */
    protected T singleResultFromList(List<T> results) {
        if (results.size() > 1) {
            throw new NonUniqueResultException("Expected one result, got " + results.size());
        }
        return results.isEmpty() ? null : results.get(0);
    }

    private static <Q extends Query> Q bind(Q query, Object... params) {
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        return query;
    }
}
