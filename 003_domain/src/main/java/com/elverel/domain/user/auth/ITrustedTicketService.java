package com.elverel.domain.user.auth;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.exceptions.TicketNotFoundException;

/**
 * The documented creation methods report failure by returning NO_VALID_TICKET ("-1") instead of
 * null or an exception. Compare against the constant before using a result as a ticket.
 */
public interface ITrustedTicketService
{
    /**
     * Returned if no ticket could be created
      */
    String NO_VALID_TICKET = "-1";

    /**
     * Creates a trusted ticket for the given user, or fails and returns NO_VALID_TICKET.
     * This is "insecure" - the password against which the request is authenticated is supplied *in* the request.
     *
     * @return A ticket which can be used for authentication, or NO_VALID_TICKET
     */
    String trustedUserAndPass(int systemSiteId, String username, String password);

    /**
     * Creates a trusted ticket for the given user, or fails and returns NO_VALID_TICKET
     *
     * @return A ticket which can be used for authentication, or NO_VALID_TICKET
     */
    String trustedUser(IAuthenticatedUser actingUser, ISession session);

    String trustedClientIp(TrustedClientIpParams params, int systemSiteId);

    TicketAuthenticationResult authenticate(String ticket, String remoteIP, int systemSiteId)
        throws TicketNotFoundException;

    void deleteExpiredTickets();

    void deleteTicketsByUser(IAuthenticatedUser actingUser, Integer systemUserId);

    /**
     * Mutable holder with public fields and no constructor, so any field not assigned stays null.
     */
    static class TrustedClientIpParams {
        public String remoteIp;
        public String clientIp;
        public String username;
    }

    public static class TicketAuthenticationResult {
        public IUser m_user;
        /**
         * The initial true is always overwritten, because the only constructor assigns this field.
         */
        public boolean m_isTrustedSession = true;

        public TicketAuthenticationResult(IUser user, boolean isTrustedSession) {
            m_user = user;
            m_isTrustedSession = isTrustedSession;
        }
    }
}
