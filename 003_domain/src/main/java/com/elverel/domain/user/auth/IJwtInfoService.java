/*
 * Records credential-id and nonce pairs with an expiry, checks whether a pair exists, and runs
 * cleanup.
 */
package com.elverel.domain.user.auth;

import java.util.Date;

/**
 * Interface for tracking JWT information.
 */
public interface IJwtInfoService {
    public boolean doesJWTEntryExist(String credId, String nonce);

    public void recordJWTInfo(String credId, String nonce, Date exp);

    public int cleanup();
}
