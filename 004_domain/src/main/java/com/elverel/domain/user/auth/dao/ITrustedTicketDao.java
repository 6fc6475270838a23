package com.elverel.domain.user.auth.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.auth.entity.TrustedTicket;

/**
 * Trusted tickets are stored in one of two forms: a GUID with its salt and hashed ticket, or a
 * plain ticket value. Each form has its own create and lookup method, and both lookups take a site
 * id alongside the key. Creation takes the expiry in minutes, and deleteExpiredTickets returns how
 * many rows it removed.
 */
public interface ITrustedTicketDao extends IBaseDao<TrustedTicket>{

	/**
	 * Finds a trusted ticket by the ticket's value.
	 * 
	 * @param ticket
	 * @param siteId
	 * @return
	 */
	public abstract TrustedTicket findTicketByValue(final String ticket, final Integer siteId);

	/**
     * Finds a trusted ticket by the ticket's guid.
     * 
     * @param guid 
     * @param siteId
     * @return
     */
	public abstract TrustedTicket findTicketByGuid(final String guid, final Integer siteId);

    /**
     * Deletes expired tickets and returns the number of deleted tickets
     * @return
     */
    public abstract int deleteExpiredTickets();

    /**
     * Stores a trusted ticket with a GUID for use on Tableau Server. 
     *         
     * @param user
     * @param guid
     * @param salt
     * @param hashedTicket
     * @param clientIP
     * @param userAgent
     * @param siteId
     * @param expirationMinutes
     * @param originatingSessionId
     */
	public abstract void createTrustedTicketWithGuid(Integer user, String guid, String salt, String hashedTicket, String clientIP,
			final String userAgent, Integer siteId, Integer expirationMinutes, String originatingSessionId);

	/**
     * Stores a trusted ticket for use on Tableau Server. A trusted ticket
     * can be represented in two forms, one with a GUID and one with a
     * ticket value, so this DAO has a method for each.
     * @param userId
     * @param ticket
     * @param clientIP
     * @param userAgent
     * @param siteId
     * @param expirationMinutes
     * @param originatingSessionId
     */
    public abstract void createTrustedTicketWithTicketValue(Integer userId, String ticket, String clientIP,
			final String userAgent, Integer siteId, Integer expirationMinutes, String originatingSessionId);

    /**
     * Deletes all the Trusted Tickets belonging to the user with ID userId
     * @param userId
     */
    public abstract void deleteByUser(Integer userId);
}
