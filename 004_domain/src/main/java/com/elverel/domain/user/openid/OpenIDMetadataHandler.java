/*
 * Caches an OpenID Connect provider's metadata and its JSON Web Key set, loading both over HTTP
 * when first needed. Metadata comes from a configured URL, or else from a local JSON file, and is
 * reloaded once it is more than 24 whole hours old. Keys are fetched from the JWKS URI in that
 * metadata and are reloaded only when a requested key id is missing. Because refreshKeys reads the
 * cached metadata, getProviderMetadata must have loaded it before the first getKey call. Each
 * public lookup first checks that OpenID Connect is enabled, and failures surface as
 * AuthenticationException with an error code.
 */
package com.elverel.domain.user.openid;

import com.google.common.base.Strings;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.exceptions.AuthenticationException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps track Provider Metadata.
 * This includes the JWKS public key set, which will be refreshed automatically.
 */
@Service
public class OpenIDMetadataHandler
{
    private static final long MS_PER_HOUR = 1000 * 60 * 60;
    private static final long REFRESH_RATE_IN_HOURS = 24;

    private IAppConfig m_app;
    private OIDCProviderMetadata m_providerMetadata;
    /**
     * Set only when metadata is parsed, in milliseconds since the epoch; key refreshes do not
     * change it.
     */
    private long m_timeOfLastRefresh;
    /**
     * Replaced as a whole on each refresh and never expired by age.
     */
    private JWKSet m_publicKeys;
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final Logger m_logger = LoggerFactory.getLogger(OpenIDMetadataHandler.class);

    @Autowired
    OpenIDMetadataHandler(
        IAppConfig app,
        IAuthenticationConfigurationService authenticationConfigService
    )
    {
        m_app = app;
        m_authenticationConfigService = authenticationConfigService;
    }

    public OIDCProviderMetadata getProviderMetadata()
    {
        if (!m_authenticationConfigService.isOpenIDConnectEnabled())
        {
            throw new AuthenticationException(CommonErrorCode.FEATURE_NOT_ENABLED, "OpenID not enabled");
        }
        // Integer division floors the elapsed hours, so a reload happens only from 25 full hours
        // on: 24.9 hours gives 24, which is not above 24, while 25 hours gives 25.
        long currentTime = System.currentTimeMillis();
        // Check if the metadata needs to be refreshed (i.e. when the last refresh was x hours ago)
        if (m_providerMetadata == null || (currentTime - m_timeOfLastRefresh)/MS_PER_HOUR > REFRESH_RATE_IN_HOURS)
        {
            m_providerMetadata = requestOIDCMetadata();
        }
        return m_providerMetadata;
    }

    public JWK getKey(String kid)
    {
        if (!m_authenticationConfigService.isOpenIDConnectEnabled())
        {
            throw new AuthenticationException(CommonErrorCode.FEATURE_NOT_ENABLED, "OpenID not enabled");
        }
        if (m_publicKeys == null)
        {
            m_publicKeys = refreshKeys();
        }
        // When the one reload tried after a miss still lacks the id, OPEN_ID_FAILURE is thrown, so
        // each unknown id costs an HTTP request.
        JWK jwk = m_publicKeys.getKeyByKeyId(kid);
        // If no cached key has that key id then ask the IDP for all the keys
        if (jwk == null)
        {
            m_publicKeys =  refreshKeys();
            jwk = m_publicKeys.getKeyByKeyId(kid);
            if (jwk == null)
            {
                throw new AuthenticationException(
                        CommonErrorCode.OPEN_ID_FAILURE, "retrieving public keys from IdP failed");
            }
        }
        return jwk;
    }

    /**
     * Returns the current local date and time from the system clock in the default time zone.
     */
    public LocalDateTime getCurrentTime()
    {
        return LocalDateTime.now();
    }

    private HTTPResponse sendRequest(HTTPRequest request) throws IOException
    {
        // Configured timeouts are in seconds and are converted to milliseconds, so 30 becomes
        // 30000.
        request.setConnectTimeout(m_app.getInt("vizportal.openid.connection_timout") * 1000);
        request.setReadTimeout(m_app.getInt("vizportal.openid.read_timeout") * 1000);
        return request.send();
    }

    private OIDCProviderMetadata requestOIDCMetadata()
    {
        JSONObject localMetaData = null;
        String identityProviderMetadataURL = m_app.getString("vizportal.openid.config_url");
        String localDataFilePath = m_app.getString("vizportal.openid.static_file");

        // A configured URL takes precedence and the local file is then ignored. Any failure
        // fetching or parsing from the URL, including malformed JSON, is reported as the provider
        // being unreachable.
        if (!com.google.common.base.Strings.isNullOrEmpty(identityProviderMetadataURL))
        {
            try
            {
                // send request to url metadata url
                HTTPResponse response = sendRequest(new HTTPRequest(HTTPRequest.Method.GET, new URL(identityProviderMetadataURL)));
                // convert the JSON response into OIDCProviderMetadata
                return parseJSONMetaData(response.getContentAsJSONObject());

            }
            catch (Exception e)
            {
                // we don't have connection to the identity provider so we can't continue
                throw new AuthenticationException(
                        UserErrorCode.USER_OPEN_ID_IDP_NOT_REACHABLE,
                        "retrieving identity provider metadata from " + identityProviderMetadataURL + " failed", e);
            }
        }
        else
        {
            m_logger.debug("No OpenID metadata url provided. Checking for local file containing OIDC IDP metadata");
            // check for local metaDataOfIdentityProvider
            if (!com.google.common.base.Strings.isNullOrEmpty(localDataFilePath))
            {
                File localDataFile = new File(localDataFilePath);
                // A path to a file that does not exist falls through to the final error, as does
                // an empty path.
                if (localDataFile.exists())
                {
                    // The cast fails if the file's top level is not a JSON object; that and any
                    // read or parse error are reported as bad configuration.
                    try (FileReader reader = new FileReader(localDataFilePath))
                    {
                        // parse the metadata file at the local file path into a JSON Object
                        localMetaData = (JSONObject) JSONValue.parseWithException(reader);
                        // convert the local metadata into OIDCProviderMetadata
                        return parseJSONMetaData(localMetaData);
                    }
                    catch (Exception e)
                    {
                        throw new AuthenticationException(
                                UserErrorCode.USER_OPEN_ID_BAD_CONFIG,
                                "Failed to retrieve identity provider metadata using local metadata file: " + localDataFilePath, e);
                    }
                }
            }

        }
        // We have no way to retrieve the metadata of the identity provider.
        throw new AuthenticationException(
                UserErrorCode.USER_OPEN_ID_BAD_CONFIG,
                "No OpenID metadata provided. " +
                        "OIDC requires an OpenID metadata urlor a local file with OIDC metadata.");
    }

    private OIDCProviderMetadata parseJSONMetaData(JSONObject localMetaData) throws ParseException
    {
        OIDCProviderMetadata metadata = OIDCProviderMetadata.parse(localMetaData);
        // The timestamp is taken only after parsing succeeds, so a failed load keeps the old
        // timestamp and the old metadata.
        m_timeOfLastRefresh = System.currentTimeMillis();
        return metadata;
    }

    private JWKSet refreshKeys()
    {
        if (!m_authenticationConfigService.isOpenIDConnectEnabled())
        {
            throw new AuthenticationException(CommonErrorCode.FEATURE_NOT_ENABLED, "OpenID not enabled");
        }

        try
        {
            // Any failure here, including a response that is not a valid key set, becomes
            // USER_OPEN_ID_IDP_NOT_REACHABLE.
            HTTPResponse response = sendRequest(new HTTPRequest(HTTPRequest.Method.GET, m_providerMetadata.getJWKSetURI().toURL()));
            return JWKSet.parse(response.getContent());
        }
        catch (Exception e)
        {
            throw new AuthenticationException(
                    UserErrorCode.USER_OPEN_ID_IDP_NOT_REACHABLE,
                    "retrieving public keys from IdP failed", e);
        }
    }

}
