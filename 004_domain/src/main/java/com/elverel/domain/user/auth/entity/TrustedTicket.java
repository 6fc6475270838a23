/*
 * Maps one row of the trusted_tickets table as a JPA entity, holding the user, site, client IP,
 * expiry and originating session a ticket was issued for. Because @Id sits on getId, Hibernate
 * reads and writes the row through the getters and setters, not the m_ fields. A ticket is stored
 * either as a plain value in ticket or as guid plus salt and hashedTicket, matching the two create
 * methods of the ticket DAO.
 */
package com.elverel.domain.user.auth.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicInsert
@DynamicUpdate
@Table(name="trusted_tickets")
public class TrustedTicket implements Serializable {

	protected Integer m_id;
	protected Date m_createdAt;
	protected Date m_expiresAt;
	protected Integer m_userId;
	
	protected String  m_username;
	
	protected String m_clientIp;

	protected String m_ticket;
	protected Integer m_siteId;
	
	protected String m_salt;

	protected String m_hashedTicket;

	
	protected String m_originatingSessionId;

	protected String m_guid;

	public TrustedTicket() {
	}

	
	/**
	 * Builds a plain-value ticket; id, createdAt, guid, salt and hashedTicket stay null, so with
	 * dynamic insert they are left out of the INSERT.
	 */
	public TrustedTicket(String ticket, Integer userId, Date expiresAt, Integer siteId) {
		this.m_ticket = ticket;
		this.m_userId = userId;
		this.m_expiresAt = expiresAt;
		this.m_siteId = siteId;		
	}

	public TrustedTicket(Integer userId, Integer siteId) {
		this.m_userId = userId;
		this.m_siteId = siteId;
	}



    /**
     * The id comes from the trusted_tickets_id_seq sequence when the entity is persisted, so new
     * tickets should leave it null.
     */
    @Id
   @SequenceGenerator(name = "trustedTicketRequestGen", sequenceName = "trusted_tickets_id_seq")
   @GeneratedValue(generator = "trustedTicketRequestGen")
	public Integer getId() {
		return m_id;
	}

	public void setId(Integer id) {
		this.m_id = id;
	}

	@Column(name="created_at")
	public Date getCreatedAt() {
		return m_createdAt;
	}

	public void setCreatedAt(Date date) {
		this.m_createdAt = date;
	}

	@Column(name="guid")
	public String getGuid() {
		return m_guid;
	}

	public void setGuid(String guid) {
		this.m_guid = guid;
	}

	@Column(name="salt")
	public String getSalt() {
		return m_salt;
	}

	public void setSalt(String salt) {
		this.m_salt = salt;
	}

	@Column(name="hashed_ticket")
	public String getHashedTicket() {
		return m_hashedTicket;
	}

	public void setHashedTicket(String hashedTicket) {
		this.m_hashedTicket = hashedTicket;
	}

	@Column(name="expires_at")
	public Date getExpiresAt() {
		return m_expiresAt;
	}

	public void setExpiresAt(Date expiresAt) {
		this.m_expiresAt = expiresAt;
	}


	public String getUsername() {
		return m_username;
	}
	
	public void setUsername(String username) {
		this.m_username = username;
	}

	public String getTicket() {
		return m_ticket;
	}

	public void setTicket(String ticket) {
		this.m_ticket = ticket;
	}

	@Column(name="client_ip")
	public String getClientIp() {
		return m_clientIp;
	}

	public void setClientIp(String clientIp) {
		this.m_clientIp = clientIp;
	}

	@Column(name="user_id")
	public Integer getUserId() {
		return m_userId;
	}

	public void setUserId(Integer userId) {
		m_userId = userId;
	}

	@Column(name="site_id")
	public Integer getSiteId() {
		return m_siteId;
	}

	public void setSiteId(Integer siteId) {
		m_siteId = siteId;
	}

	@Column(name="originating_session_id")
	public String getOriginatingSessionId() {
		return m_originatingSessionId;
	}


	public void setOriginatingSessionId(String originatingSessionId) {
		m_originatingSessionId = originatingSessionId;
	}
}
