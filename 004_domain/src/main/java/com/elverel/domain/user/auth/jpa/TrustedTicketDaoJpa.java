/*
 * JPA data access for trusted tickets, which can be looked up within a site by raw ticket value or
 * by guid, created through a native insert, and bulk-deleted by expiry or user. Public lookups go
 * through findByTicketField, which filters out expired rows. On a miss it calls
 * doLogMissingTicket, which, only with debug logging on, runs a broader query to say whether the
 * ticket is absent, on another site, or expired. Both creation forms share one insert helper and
 * leave the other form's columns null. Bulk deletes flush the entity manager first so pending
 * changes are written before the JPQL delete runs against the database.
 */
package com.elverel.domain.user.auth.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.auth.dao.ITrustedTicketDao;
import com.elverel.domain.user.auth.entity.TrustedTicket;

import java.util.Objects;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is the implementation of the data access object pattern for a given
 * entity type. It provides a JPA specific implementation for standard data access operations.
 * The generic type is the entity that this dao is managing.
 */
@Repository
@Transactional
public class TrustedTicketDaoJpa extends BaseDaoJpa<TrustedTicket> implements ITrustedTicketDao {
    private Logger m_logger = LoggerFactory.getLogger(TrustedTicketDaoJpa.class);


    public TrustedTicketDaoJpa() {
        super(TrustedTicket.class);
    }

    /**
     * Diagnoses a failed lookup by re-querying on the field alone, without the site and expiry
     * filters. The early return means this extra query costs nothing unless debug logging is
     * enabled.
     */
    private void doLogMissingTicket(String ticketIdField, String ticketIdValue, Integer siteId) {
        if (!m_logger.isDebugEnabled()) {
            return;
        }

        // Raw ticket values are credentials and are not written to the log
        String loggedValue = "ticket".equals(ticketIdField) ? "NA" : ticketIdValue;
        // The field name is formatted into the JPQL, so it must be a real attribute; every caller
        // shown passes the literal "ticket" or "guid". A null result means no row has that value
        // on any site.
        TrustedTicket foundTicket = this.queryForSingleResult(String.format("SELECT t FROM TrustedTicket t WHERE t.%s = ?1", ticketIdField), ticketIdValue);
        if (null == foundTicket) {
            m_logger.debug(String.format("Trusted ticket with %s: %s cannot be found.", ticketIdField, loggedValue));
        } else if (!Objects.equals(siteId, foundTicket.getSiteId())) {
            m_logger.debug(String.format("Trusted Ticket with %s: %s was not located on site with ID: %d, instead on site with ID: %d",
                    ticketIdField, loggedValue, siteId, foundTicket.getSiteId()));
        } else {
            // Same value and same site but missed by the filtered query, so the expiry filter must
            // have excluded it; for example a ticket on site 5 whose expiresAt has passed lands
            // here.
            m_logger.debug(String.format("Trusted Ticket with %s: %s located on site with ID: %d has expired.", ticketIdField, loggedValue, siteId));
        }
    }

    /**
     * Public lookups pass allowExpired false, so only tickets whose expiry is still in the future
     * are returned.
     */
    @Override
    public TrustedTicket findTicketByValue(String ticketValue, Integer siteId) {
        return findByTicketField("ticket", ticketValue, siteId, false);
    }

    @Override
    public TrustedTicket findTicketByGuid(String guid, Integer siteId) {
        return findByTicketField("guid", guid, siteId, false);
    }



    private TrustedTicket findExpiredTicketByValue(String ticketValue, Integer siteId) {
        return findByTicketField("ticket", ticketValue, siteId, false);
    }

    private TrustedTicket findExpiredTicketByGuid(String guid, Integer siteId) {
        return findByTicketField("guid", guid, siteId, false);
    }

    private TrustedTicket findByTicketField(String ticketIdField, String ticketIdValue, Integer siteId, boolean allowExpired) {
        // Only the field name is interpolated; the value and site id are bound as positional
        // parameters ?1 and ?2.
        String queryString = String.format("SELECT t FROM TrustedTicket t WHERE t.%s = ?1 and t.siteId = ?2", ticketIdField);

        if (!allowExpired) {
            // Uses the database clock; a ticket expiring exactly now is excluded, matching the <=
            // in deleteExpiredTickets, so no row is both findable and deletable.
            queryString += " AND t.expiresAt > CURRENT_TIMESTAMP";
        }

        TrustedTicket ticket = this.queryForSingleResult(queryString, ticketIdValue, siteId);
        if (ticket == null) {
            this.doLogMissingTicket(ticketIdField, ticketIdValue, siteId);
        }
        return ticket;
    }

    /*
     * @see com.elverel.domain.user.auth.dao.ITrustedTicketDao#deleteExpiredTickets()
     */
    @Override
    public int deleteExpiredTickets() {
        // The bulk delete bypasses the persistence context, so unflushed changes must reach the
        // database first to be seen by it.
        m_entityManager.flush();
        Query query = m_entityManager.createQuery("DELETE FROM TrustedTicket WHERE expiresAt <= CURRENT_TIMESTAMP");
        // Returns the number of rows the database deleted.
        return query.executeUpdate();
    }

    private void createTrustedTicketHelper(String clientIP, String guid, String hash, String salt,
                                           String originatingSession, Integer siteID, String ticket, Integer userId, String username, Integer timeoutInSeconds) {

        // The timeout is formatted into the interval literal with %d, since it is inside a quoted
        // cast rather than a bindable position; for example 180 yields now()+cast('180 seconds' as
        // interval). Expiry is computed by the database clock at insert time.
        String sqlQuery = String.format("INSERT INTO trusted_tickets (created_at, expires_at, client_ip, guid, hashed_ticket, salt, originating_session_id, site_id, ticket, user_id, username) "
                + "VALUES (now(), now()+cast('%d seconds' as interval), :clientIP, :guid, :hash, :salt,"
                + ":originatingSession, :siteID, :ticket, :userId, :username)", timeoutInSeconds);

        // The logged statement is built separately with hash and salt shown as NA, and the ticket
        // shown as NA when present or null when absent, so the log shows which form was created
        // without exposing credentials.
        if (m_logger.isDebugEnabled()) {
            // Ticket values are credentials and are masked like hash and salt
            String logSql = String.format("INSERT INTO trusted_tickets (created_at, expires_at, client_ip, guid, hashed_ticket, salt,"
                            + "originating_session_id, site_id, ticket, user_id, username) "
                            + "VALUES (%s, %s, %s, %s, 'NA', 'NA', %s, %s, %s, %s, %s);",
                    "now()",
                    "now()+cast('" + timeoutInSeconds + " seconds' as interval)",
                    clientIP, guid, originatingSession, siteID, ticket == null ? null : "NA", userId, username);
            m_logger.debug("Ticket creation query is: " + logSql);
        }

        // Named parameters are bound here; nulls passed by the two public creators insert SQL NULL
        // into the unused columns.
        Query query = m_entityManager.createNativeQuery(sqlQuery);
        query.setParameter("clientIP", clientIP);
        query.setParameter("guid", guid);
        query.setParameter("hash", hash);
        query.setParameter("salt", salt);
        query.setParameter("originatingSession", originatingSession);
        query.setParameter("siteID", siteID);
        query.setParameter("ticket", ticket);
        query.setParameter("userId", userId);
        query.setParameter("username", username);

        query.executeUpdate();
    }

    /*
     * @see com.elverel.domain.user.auth.dao.ITrustedTicketDao#createTrustedTicketWithGuid(Integer,
     * String, String,String, String, String, Integer, Integer, String)
     */
    @Override
    public void createTrustedTicketWithGuid(Integer userId, String username, String guid, String salt, String hash,
                                            String clientIP, Integer siteID, Integer timeoutInSeconds, String originatingSession) {
        // Guid form: stores the guid with its hash and salt, and passes a null ticket value.
        createTrustedTicketHelper(clientIP, guid, hash, salt, originatingSession, siteID, null, userId, username, timeoutInSeconds);
    }

    /*
     * @see com.elverel.domain.user.auth.dao.ITrustedTicketDao#createTrustedTicketWithTicketValue(Integer,
     * String, String, String, Integer, Integer, String)
     */
    @Override
    public void createTrustedTicketWithTicketValue(Integer userId, String username, String ticket, String clientIP,
                                                   Integer siteID, Integer timeoutInSeconds, String originatingSession) {

        // Raw ticket form: stores the ticket value itself, with null guid, hash and salt.
        createTrustedTicketHelper(clientIP, null, null, null, originatingSession, siteID, ticket, userId, username, timeoutInSeconds);
    }


    /*
     * @see com.elverel.domain.user.auth.dao.ITrustedTicketDao#deleteByUser(Integer)
     */
    @Override
    public void deleteByUser(Integer userId) {
        // Flushed for the same reason as deleteExpiredTickets, since this bulk JPQL delete also
        // skips the persistence context.
        m_entityManager.flush();
        Query query = m_entityManager.createQuery("DELETE FROM TrustedTicket t WHERE t.userId = :userId");
        query.setParameter("userId", userId);
        query.executeUpdate();
    }

}
