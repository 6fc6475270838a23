/*
 * Reads domains with JPQL in several ways: all of them, by name or short name ignoring case, in
 * id-ordered keyset pages, as a count, and the local domain. The short-name lookup treats an
 * ambiguous match like a missing one. The local-domain lookup throws when no row is found.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.entity.Domain;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository
public class DomainDaoJpa extends BaseDaoJpa<Domain> implements IDomainDao
{
    public DomainDaoJpa()
    {
        super(Domain.class);
    }

    @Override
    public List<Domain> getAllDomains()
    {
        final List<Domain> ret = queryForMultipleResults("SELECT d FROM Domain d");

        return ret;
    }

    @Override
    public Domain findByName(final String name)
    {
        // Lowercases both sides, so names that differ only in case match.
        return queryForSingleResult("select d from Domain d where lower(name) = lower(?1)", name);
    }

    @Override
    public Domain findByShortName(String name)
    {
        final List<Domain> ret = queryForMultipleResults("select d from Domain d where lower(short_name) = lower(?1)", name);

        // No match and more than one match both give null, so callers cannot tell an ambiguous
        // short name from an unknown one.
        if (ret == null || ret.isEmpty())
        {
            return null;
        }

        if (ret.size() != 1)
        {
            return null;
        }

        return ret.get(0);
    }

    @Override
    public List<Domain> findPaged(int startId, int maxItems)
    {
        // startId is exclusive, so the next page passes the last id returned. Example: over ids 1,
        // 4 and 6, startId 0 with maxItems 2 returns 1 and 4, and startId 4 then returns 6.
        final TypedQuery<Domain> typedQuery = m_entityManager.createQuery("SELECT d " +
                                                                          "FROM Domain d " +
                                                                          "WHERE d.id > :startId " +
                                                                          "ORDER BY d.id",
                                                                          Domain.class);
        typedQuery.setParameter("startId", startId);
        typedQuery.setMaxResults(maxItems);

        return typedQuery.getResultList();
    }

    @Override
    public long getDomainCount()
    {
        return queryForCount("SELECT COUNT(*) "
            + "FROM Domain");
    }

    @Override
    public Domain getLocalDomain()
    {
        // The LOCAL_DOMAIN_NAME constant is formatted into the query as a literal, and only the
        // stored name is lowercased.
        final Domain domain = queryForSingleResult(String.format("select d from Domain d where lower(name) = '%s'", LOCAL_DOMAIN_NAME));
        // A null lookup means there is no local domain. This is raised as a runtime exception
        // carrying a server status info and an error code rather than returned.
        if (domain == null)
        {
            throw new TableauRuntimeException("Tableau Server is expected to have local domain.",
                                              new ServerStatusInfo(new TableauErrorCode(0xdb006a47),
                                                                   TableauErrorSource.NeedsClassification,
                                                                   TableauStatusCode.UNKNOWN));
        }
        return domain;
    }
}
