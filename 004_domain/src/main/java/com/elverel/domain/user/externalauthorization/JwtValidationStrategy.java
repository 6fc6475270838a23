/*
 * Base for issuer-specific JWT checks. validate re-parses the token and rejects algorithms listed
 * in configuration. It then builds a DefaultJWTProcessor that demands audience "tableau", the
 * subclass's exact-match claims and the presence of jti, sub and exp, and lets the subclass supply
 * the key selector for the signature. After processing, it enforces a configured ceiling on the
 * token's remaining lifetime. Each new JTI is recorded per issuer through IJwtInfoService so it
 * cannot be used twice, unless it equals the JTI of the already authenticated user.
 */
package com.elverel.domain.user.externalauthorization;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.auth.IJwtInfoService;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

import java.text.ParseException;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JwtValidationStrategy {

    private final static Logger LOGGER = LoggerFactory.getLogger(JwtValidationStrategy.class);
    /**
     * The processor fails when any of these is absent, so jti and exp are non-null by the time
     * validate reads them.
     */
    private static final Set<String> REQUIRED_CLAIMS = ImmutableSet.of("jti", "sub", "exp");
    private static final Set<String> ACCEPTED_AUDIENCES = ImmutableSet.of("tableau");
    /**
     * Algorithm names from configuration, trimmed, with blank entries dropped.
     */
    private Set<String> m_blocklistedJWSAlgorithms;
    protected final IAppConfig m_app;
    protected final IJwtInfoService m_jwtInfoService;
    /**
     * Zero or a negative value turns the lifetime ceiling off.
     */
    private int m_maxExpirationPeriodInMinutes;


    public JwtValidationStrategy(final IAppConfig appConfig,
            final IJwtInfoService infoService,
            final String expirationPeriodConfigKey) {

        m_app = appConfig;
        m_jwtInfoService = infoService;

        // For example, the config list " HS256 , ," becomes {"HS256"}.
        m_blocklistedJWSAlgorithms = m_app.getPropertyAsList(
                "vizportal.oauth.external_authorization_server.blocklisted_jws_algorithms",
                String.class)
                .stream()
                .map(algorithm -> algorithm.trim())
                .filter(name -> !Strings.isNullOrEmpty(name))
                .collect(Collectors.toSet());

        // The key comes from the subclass, so each strategy can have its own lifetime limit.
        m_maxExpirationPeriodInMinutes = m_app.getInt(expirationPeriodConfigKey);
    }

    /**
     * Key selector responsible for loading the keys used to validate the incoming JWT
     */
    abstract JWSKeySelector<SecurityContext> createKeySelector(final JWSHeader jwsHeader,
            final ConfigurableJWTProcessor<SecurityContext> baseJwtProcessor,
            final Optional<Integer> siteId);

    /**
     * Default claims to assert based on the strategy
     */
    abstract JWTClaimsSet getExactMatchClaims();

    /**
     * JwtValidationFactory uses this as the map key; two strategies returning the same type leave
     * only one of them reachable.
     */
    abstract JwtValidationType getStrategyType();

    abstract String getClientId(JWSHeader jwsHeader);

    public JWTClaimsSet validate(String accessToken,
                          final Optional<Integer> siteId,
                          final Optional<String> jtiFromAuthenticatedUser) {
        try {
            JWT json = com.nimbusds.jwt.JWTParser.parse(accessToken);
            SignedJWT signedJWT = (SignedJWT) json;
            JWSHeader jwsHeader = signedJWT.getHeader();

            // Runs before any key lookup, so a blocked algorithm fails before signature work
            // begins.
            verifyBlocklistedAlgorithmsNotUsed(jwsHeader);

            ConfigurableJWTProcessor<SecurityContext> jwtProcessor =
                    createBaseJWTProcessor();

            jwtProcessor.setJWSKeySelector(createKeySelector(jwsHeader, jwtProcessor, siteId));

            // Verifies the signature via the subclass's selector and checks the claims; a failure
            // throws BadJOSEException, which is reported below as JWT_PARSE_ERROR.
            JWTClaimsSet claimsSet = jwtProcessor.process(accessToken, null);
            String jti = claimsSet.getJWTID();
            Date expiresAt = claimsSet.getExpirationTime();

            // The "iss" claim is preferred and the header parameter is the fallback; this issuer
            // also keys the JTI record.
            String issuer = claimsSet.getIssuer() != null ?  claimsSet.getIssuer() : (String) jwsHeader.getCustomParam("iss");

            LOGGER.info("Received JWT: JTI={}, Issuer={}, ExpirationTime={}", jti, issuer, expiresAt);

            // Runs before the reuse check, so a token with too long a lifetime is refused without
            // its JTI being recorded.
            checkExpirationDoesNotExceedConfiguredExpirationPeriod(expiresAt);

            checkForReplayAttack(jti, jtiFromAuthenticatedUser, issuer, expiresAt);

            return claimsSet;
        } catch (ParseException | JOSEException | BadJOSEException e) {
            throw new LoginFailedException(UserErrorCode.JWT_PARSE_ERROR,
                    "Could not parse access token", e);
        }
    }

    private void verifyBlocklistedAlgorithmsNotUsed(JWSHeader jwsHeader) {
        final JWSAlgorithm expectedJWSAlg = jwsHeader.getAlgorithm();
        // Exact, case-sensitive match on the algorithm name: with "HS256" blocklisted, a header
        // alg of HS256 is refused.
        if (m_blocklistedJWSAlgorithms.contains(expectedJWSAlg.getName())) {
            throw new LoginFailedException(UserErrorCode.BLOCKLISTED_JWS_ALGORITHM_USED_TO_SIGN,
                    "The JWS algorithm is blocklisted");
        }
    }

    /**
     * Base jwt processor that both Connected Apps + EAS inherit from
     */
    private ConfigurableJWTProcessor<SecurityContext> createBaseJWTProcessor() {
        ConfigurableJWTProcessor<SecurityContext> jwtProcessor =
                new DefaultJWTProcessor<>();

        // Arguments: accepted audiences, exact-match claims, required claims, and no prohibited
        // claims.
        jwtProcessor.setJWTClaimsSetVerifier(
            new DefaultJWTClaimsVerifier(ACCEPTED_AUDIENCES, getExactMatchClaims(), REQUIRED_CLAIMS, null)
        );
        return jwtProcessor;
    }

    private void checkForReplayAttack(final String jtiFromToken,
                                      final Optional<String> jtiFromAuthenticatedUser,
                                      final String issuer,
                                      final Date expirationTime) {
        // A token whose JTI matches the current session's JTI is allowed again, with no lookup and
        // no new record.
        if (jtiFromAuthenticatedUser.isPresent() && jtiFromToken.equals(jtiFromAuthenticatedUser.get())) {
            LOGGER.info("Existing session found for JTI={}", jtiFromToken);
            return;
        }

        // Entries are keyed by JTI and issuer, so the same JTI from two different issuers does not
        // clash.
        if (m_jwtInfoService.doesJWTEntryExist(jtiFromToken, issuer)) {
            throw new LoginFailedException(UserErrorCode.JTI_ALREADY_USED,
                    String.format("JTI=%s already in use for Issuer=%s", jtiFromToken, issuer));
        }

        LOGGER.info("Recording JTI={} for Issuer={} with ExpirationTime={}", jtiFromToken, issuer, expirationTime);
        recordJWT(jtiFromToken, issuer, expirationTime);
    }

    private void recordJWT(final String jti,
                                  final String issuer,
                                  final Date expirationTime) {
        // Any storage failure stops the login, so a token is never accepted without its JTI on
        // record.
        try {
            m_jwtInfoService.recordJWTInfo(jti, issuer, expirationTime);
        } catch (Exception e) {
            throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Could not persist JTI, failing login");
        }
    }

    private void checkExpirationDoesNotExceedConfiguredExpirationPeriod(final Date expiresAt) {

        // With a limit of 5, a token expiring 10 minutes from now gives 600000 ms > 300000 ms and
        // is refused. An already expired token gives a negative value and passes here; the
        // processor's own expiry check handles that case.
        if (m_maxExpirationPeriodInMinutes > 0) {
            final long timeUntilJWTExpires = expiresAt.getTime() - System.currentTimeMillis();
            final long maxExpirationPeriodInMillis = TimeUnit.MINUTES.toMillis(m_maxExpirationPeriodInMinutes);
            if(timeUntilJWTExpires > maxExpirationPeriodInMillis) {
                throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Expiration period of JWT exceeds configured value");
            }
        }
    }
}
