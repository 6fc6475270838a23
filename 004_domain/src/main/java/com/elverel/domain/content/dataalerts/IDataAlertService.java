package com.elverel.domain.content.dataalerts;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 * Data-driven alerts and their recipients.
 */
public interface IDataAlertService {
    void deleteDataAlertsRecipientByUser(IAuthenticatedUser user, int userId);
}
