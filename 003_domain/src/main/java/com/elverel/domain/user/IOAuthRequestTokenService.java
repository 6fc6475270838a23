/*
 * Declares storage for OAuth request tokens: adding one, reading its secret, marking it used, and
 * reaping used or old tokens.
 */
package com.elverel.domain.user;

public interface IOAuthRequestTokenService {
    Integer addOAuthRequestToken(String consumerKey, String requestToken, String requestTokenSecret, String callbackUrl);

    String getRequestTokenSecret(String consumerKey, String requestToken, String callbackUrl);

    void markOAuthRequestTokenAsUsed(String consumerKey, String requestToken, String callbackUrl);

    int reapUsedAndOldTokens();
}
