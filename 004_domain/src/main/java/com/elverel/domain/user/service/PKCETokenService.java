/*
 * Issues and redeems PKCE authorization codes. getAuthorizationCode stores a random code for a
 * user together with the client's decoded code challenge and method. redeemAuthorizationCode later
 * exchanges that code plus the code verifier for the user. Codes leave this class as URL-safe
 * Base64 without padding and are decoded back to raw bytes before they reach the DAO. Each public
 * method first checks the PKCE feature flag. cleanup deletes expired and redeemed tokens in bulk
 * through the DAO.
 */
package com.elverel.domain.user.service;

import com.google.common.base.Preconditions;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.auth.SecurityUtils;
import com.elverel.core.FeatureFlags;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.auth.IPKCETokenService;
import com.elverel.domain.user.dao.IPKCETokenDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.PKCEToken;
import com.elverel.domain.user.entity.User;

import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PKCETokenService implements IPKCETokenService
{
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
    /**
     * Number of random bytes in an issued authorization code.
     */
    private static final int AUTHORIZATION_CODE_BYTES = 32;
  
    private static final Logger LOG = LoggerFactory.getLogger(PKCETokenService.class);
    /**
     * The encoder omits '=' padding. The URL decoder accepts input with or without padding, so
     * codes issued here decode back unchanged.
     */
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();
    
    private final IPKCETokenDao m_repository;
    private final IAppConfig m_app;
    private final IUserDao m_userDao;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;

    @Autowired
    public PKCETokenService(
            IAppConfig app,
            IPKCETokenDao repository,
            IUserDao userDao,
            ICrossSiteQueryHandler crossSiteQueryHandler)
    {
        m_repository = repository;
        m_app = app;
        m_userDao = userDao;
        m_crossSiteQueryHandler = crossSiteQueryHandler;
    }

    @Transactional(rollbackFor = { Exception.class })
    @Override
    public String getAuthorizationCode(int userId, String codeChallenge, String codeChallengeMethod)
    {
        verifyFeatureIsEnabled();
        Preconditions.checkNotNull(userId, "user may not be null");
        Preconditions.checkNotNull(codeChallenge, "codeChallenge may not be null");
        Preconditions.checkNotNull(codeChallengeMethod, "codeChallengeMethod may not be null");
        
        User user = m_userDao.findById(userId);
        
        // Thirty-two bytes encode to 43 Base64url characters (256 bits at 6 bits per character,
        // rounded up), and that string is what the caller receives.
        byte[] authorizationCode = random(AUTHORIZATION_CODE_BYTES);
        PKCEToken token = new PKCEToken();
        token.setAuthorizationCode(authorizationCode);
        // The challenge arrives Base64url-encoded and is stored as raw bytes, so redemption can
        // compare it directly with a SHA-256 digest.
        token.setCodeChallenge(DECODER.decode(codeChallenge));
        // valueOf throws IllegalArgumentException for any name that is not a CodeChallengeMethod
        // constant, and the transaction then rolls back.
        token.setCodeChallengeMethod(PKCEToken.CodeChallengeMethod.valueOf(codeChallengeMethod));
        token.setUser(user);
        m_repository.persist(token);
        
        LOG.info("Issued a new authorizationCode for user id {} ({})", userId, user.getSystemUser().getName());
        
        return ENCODER.encodeToString(authorizationCode);
    }
    
    /**
     * LoginFailedException is excluded from rollback, so whatever the DAO's redeem changed is
     * committed even when a check below rejects the login.
     */
    @Transactional(rollbackFor = Exception.class, noRollbackFor = LoginFailedException.class)
    @Override
    public IUser redeemAuthorizationCode(String authorizationCode, String codeVerifier) throws LoginFailedException
    {
        verifyFeatureIsEnabled();

        // The handler is given a reason string and runs the DAO redeem lambda. A null result means
        // no usable token matched the decoded code.
        PKCEToken token = m_crossSiteQueryHandler.makeCrossSiteQuery(
                "No site available yet and this table references the users table",
                () -> m_repository.redeem(DECODER.decode(authorizationCode))
        );
        
        if (token == null)
        {
            throw new LoginFailedException(
                    CommonErrorCode.LOGIN_FAILED, "authorizationCode is invalid, expired, or already redeemed");
        }
        
        switch (token.getCodeChallengeMethod())
        {
            case S256 :
                // RFC 7636: the challenge is the SHA-256 of the verifier's (ASCII) characters.
                byte[] expectedCodeChallengeBytes = DigestUtils.sha256(codeVerifier);
                byte[] codeChallengeBytes = token.getCodeChallenge();
                // The verifier string is hashed by DigestUtils into 32 bytes, which are compared
                // with the challenge bytes decoded when the code was issued.
                if (!SecurityUtils.slowEquals(expectedCodeChallengeBytes, codeChallengeBytes))
                    throw new LoginFailedException(
                            CommonErrorCode.LOGIN_FAILED, "PKCE token's codeChallenge did not match supplied codeVerifier");
                
                IUser user = UserImpl.getIUser(token.getUser());
                if (user == null)
                    throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "PKCE token referenced invalid user");
                
                LOG.info("Redeemed a valid authorizationCode for user id {} ({})", 
                        user.getId(), user.getSystemUser().getName());
                return user;
            // This branch is reached for any method other than S256, after redeem has already been
            // called for the code.
            default:
                throw new IllegalArgumentException(
                        "Unsupported code challenge method " + token.getCodeChallengeMethod());
            
        }
    }
    
    @Transactional(rollbackFor = { Exception.class })
    @Override
    public int cleanup()
    {
        verifyFeatureIsEnabled();
        
        // The DAO decides which tokens count as expired or redeemed. The count it returns is
        // logged and passed back to the caller.
        int numDeleted = m_repository.cleanup();
        
        LOG.info("Deleted {} expired and redeemed tokens", numDeleted);
        
        return numDeleted;
    }
    
    private void verifyFeatureIsEnabled()
    {
        // Each public method calls this first, before any argument is read or any DAO call is
        // made.
        if (!FeatureFlags.isFeatureFlagSet(m_app, "PKCE"))
            throw new UnsupportedOperationException("PKCE must be enabled");
    }
    
    /**
     * Each call returns a new array filled from the shared SecureRandom. A numBytes of zero gives
     * an empty array.
     */
    private static byte[] random(int numBytes)
    {
        byte[] randomBytes = new byte[numBytes];
        SECURE_RANDOM.nextBytes(randomBytes);

        return randomBytes;
    }
}
