package com.elverel.domain.user.service;

import com.elverel.core.encryption.IEncryptedAttributesService;
import com.elverel.domain.user.IOAuthRequestTokenService;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.dao.IOAuthRequestTokenDao;
import com.elverel.domain.user.entity.OAuthRequestToken;

import java.util.Calendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service()
public class OAuthRequestTokenService implements IOAuthRequestTokenService
{
    private final IEncryptedAttributesService m_encryptedAttributesService;
    private final IOAuthRequestTokenDao m_oauthRequestTokenDao;

    @Autowired
    public OAuthRequestTokenService(IEncryptedAttributesService encryptedAttributesService, IOAuthRequestTokenDao oauthRequestTokenDao)
    {
        m_encryptedAttributesService = encryptedAttributesService;
        m_oauthRequestTokenDao = oauthRequestTokenDao;
    }

    /**
     * Add a request token to the DB or return the ID of the token if it is already in the DB
     */
    @Transactional
    public Integer addOAuthRequestToken(String dbClass, String dbSubClass, String requestToken, String requestTokenSecret)
    {
        // A token is keyed by class, subclass and token together.
        OAuthRequestToken token = m_oauthRequestTokenDao.find(dbClass, dbSubClass, requestToken);
        // If the triple already exists, the existing id is returned and the new secret is ignored
        // rather than stored.
        if (token == null)
        {
            // Create new request token
            token = new OAuthRequestToken();
            token.setDbClass(dbClass);
            token.setDbSubClass(dbSubClass);
            token.setRequestToken(requestToken);
            // Only the encrypted form of the secret is stored, together with its asset key.
            EncryptedAttribute encTokenSecret = m_encryptedAttributesService.encryptAttribute(requestTokenSecret);
            token.setTokenSecretAndAssetKey(encTokenSecret);
            m_oauthRequestTokenDao.persist(token);
        }

        return token.getId();
    }

    /**
     * Get the secret for a request token.
     * @param dbClass the database class
     * @param dbSubClass the subclass of the database connection
     * @param requestToken the request token's token
     * @return secret for the request token
     */
    public String getRequestTokenSecret(String dbClass, String dbSubClass, String requestToken)
    {
        OAuthRequestToken token = m_oauthRequestTokenDao.find(dbClass, dbSubClass, requestToken);
        if (token == null)
        {
            // Callers must handle null for an unknown triple. A token already marked used still
            // yields its secret, because the used flag is not checked here.
            return null;
        }
        EncryptedAttribute encryptedAttribute = token.getTokenSecretAndAssetKey();
        return m_encryptedAttributesService.decryptAttribute(encryptedAttribute).getPlainText();
    }

    /**
     * Mark an OAuth request token as used.
     */
    @Transactional
    public void markOAuthRequestTokenAsUsed(String dbClass, String dbSubClass, String requestToken)
    {
        OAuthRequestToken token = m_oauthRequestTokenDao.find(dbClass, dbSubClass, requestToken);
        if (token == null)
        {
            // An unknown token is ignored silently, without any error.
            return;
        }

        // The row is kept after being marked used. It is removed only by reapUsedAndOldTokens.
        token.setIsUsed(true);
        m_oauthRequestTokenDao.merge(token);
    }

    /**
     * Delete all OAuth request tokens that are used already or 3 days old.
     */
    @Transactional(rollbackFor = { Exception.class },
            propagation = Propagation.REQUIRED)
    @Override
    public int reapUsedAndOldTokens() {

        // Calculate date 3 days ago
        Calendar ago = Calendar.getInstance();
        // add moves back into the previous month when needed and keeps the time of day. Across a
        // daylight-saving change, the cutoff is therefore not exactly 72 hours earlier.
        ago.add(Calendar.DAY_OF_MONTH, -3);
        return m_oauthRequestTokenDao.reapUsedAndOldRequestTokens(ago.getTime());
    }
}
