package com.elverel.domain.user.auth;

import java.util.Date;
import java.util.UUID;

/**
 * Interface for tracking OAuth2 Authorization Code information.
 */
public interface IOAuthAuthorizationCodeService {

    public boolean exists(UUID uuid);

    /**
     * Each code is stored with its expiry; exists checks by UUID alone.
     */
    public void persist(UUID uuid, Date exp);

    public int cleanup();

}
