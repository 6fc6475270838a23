/*
 * Turns a raw access token string into ResolvedJWTUserInfo. The token is parsed with Nimbus and
 * must be a signed JWS. Its header "iss" parameter picks a JwtValidationStrategy from
 * JwtValidationFactory, and that strategy verifies the token and returns its claims. Scopes are
 * then read from those claims. ParseException and BadJWTException are turned into
 * LoginFailedException with distinct error codes, so callers handle one exception type.
 */
package com.elverel.domain.user.externalauthorization;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.ResolvedJWTUserInfo;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

import java.text.ParseException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JWTParser {

    private final static Logger LOGGER = LoggerFactory.getLogger(JWTParser.class);
    private final JwtValidationFactory m_jwtValidationFactory;

    @Autowired
    public JWTParser(final JwtValidationFactory jwtValidationFactory) {
        m_jwtValidationFactory = jwtValidationFactory;

    }

    /**
     * siteId and jtiFromAuthenticatedUser are not read here; they are handed unchanged to the
     * chosen strategy's validate.
     */
    public ResolvedJWTUserInfo parse(final String accessToken,
                                     final Optional<Integer> siteId,
                                     final Optional<String> jtiFromAuthenticatedUser)
            throws LoginFailedException {

        try {
            JWT parsedJWT = com.nimbusds.jwt.JWTParser.parse(accessToken);
            // Rejecting plain and encrypted tokens here means every strategy only ever receives a
            // signed token.
            SignedJWT signedJWT = getSignedToken(parsedJWT);
            JWSHeader header = signedJWT.getHeader();
            // Null when the header has no "iss"; the factory routes null to the EAS strategy.
            String issuerFromHeader = getIssuerFromHeader(header);

            // Each strategy validates the JWT using different logic so we
            // get the appropriate strategy to run
            JwtValidationStrategy validationStrategy =
                    m_jwtValidationFactory.getValidationStrategy(issuerFromHeader);

            LOGGER.info("Validating JWT with appropriate strategy");
            // Validate the JWT + return the claims
            JWTClaimsSet claimsSet =
                    validationStrategy.validate(accessToken, siteId, jtiFromAuthenticatedUser);

            // A missing scope claim throws BadJWTException, which the catch below turns into
            // BAD_JWT.
            List<String> scopes = checkAndRetrieveScopes(claimsSet);
            return new ResolvedJWTUserInfo(claimsSet, scopes, issuerFromHeader);
        } catch (ParseException e) {
            throw new LoginFailedException(UserErrorCode.JWT_PARSE_ERROR,
                    "Could not parse access token", e);
        } catch (BadJWTException e) {
            throw new LoginFailedException(UserErrorCode.BAD_JWT,
                    "Invalid access token", e);
        }
    }

    private List<String> checkAndRetrieveScopes(JWTClaimsSet claims) throws BadJWTException, ParseException {
        // "scp" wins when both are present: scp ["read"] with scope ["write"] yields ["read"]. An
        // empty list is non-null, so it is returned rather than rejected.
        List<String> scopes = claims.getStringListClaim("scp");
        scopes = scopes != null ? scopes : claims.getStringListClaim("scope");

        if (scopes == null) {
            throw new BadJWTException("JWT missing required scopes");
        }
        return scopes;
    }

    private SignedJWT getSignedToken(JWT parsedJWT) {
        if (parsedJWT instanceof PlainJWT || parsedJWT instanceof EncryptedJWT) {
            throw new LoginFailedException(UserErrorCode.BAD_JWT,
                    "Access token cannot be unsigned or encrypted");
        } else {
            return (SignedJWT) parsedJWT;
        }
    }

    private String getIssuerFromHeader(JWSHeader header) {
        // A non-string value, such as the number 5, is rejected below; an absent value passes
        // through as null.
        Object issuer = header.getCustomParam("iss");
        if (issuer != null && !(issuer instanceof String)) {
            throw new LoginFailedException(UserErrorCode.BAD_JWT,
                    "Access token header issuer must be a string");
        }
        return (String) issuer;
    }



}
