/*
 * Chooses, on every call, which licensing implementation callers receive: a gRPC-backed proxy or
 * ServerProductKeyService. Each getter reads the AtrForServerV1 flag (and, for admin access, also
 * AtrForServerV2), the serverauthorizationtorun.enabled setting and the on-premises check afresh,
 * so no choice is cached between calls. A proxy is returned only when all the required switches
 * are on and the deployment is neither public nor SaaS. Every other combination falls back to
 * ServerProductKeyService, which therefore satisfies all three client interfaces.
 */
package com.elverel.domain.licensing;

import com.tableau.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;
import com.elverel.domain.licensing.client.ILicensingAdminModifier;
import com.elverel.domain.licensing.client.ILicensingAdminReadOnly;
import com.elverel.domain.licensing.client.ILicensingClientFactory;
import com.elverel.domain.licensing.client.ILicensingClientReadOnly;
import com.elverel.licensingasaservice.grpcclients.LicensingAdminModifierProxy;
import com.elverel.licensingasaservice.grpcclients.LicensingAdminReadOnlyProxy;
import com.elverel.licensingasaservice.grpcclients.LicensingClientReadOnlyProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class LicensingClientFactory implements ILicensingClientFactory
{
    private final Logger m_logger = LoggerFactory.getLogger(LicensingClientFactory.class);
    public static final String FEATURE_FLAG_ATR_FOR_SERVER_V1 = "AtrForServerV1";
    public static final String FEATURE_FLAG_ATR_FOR_SERVER_V2 = "AtrForServerV2";
    public static final String SERVERAUTHORIZATIONTORUN_ENABLED = "serverauthorizationtorun.enabled";

    @Autowired
    IAppConfig m_app;

    @Autowired
    ServerProductKeyService m_serverProductKeyService;

    @Lazy
    @Autowired
    @Qualifier("licensingClientReadOnlyProxy")
    LicensingClientReadOnlyProxy m_licensingClientReadOnlyProxy;

    @Lazy
    @Autowired
    @Qualifier("licensingAdminModifierProxy")
    LicensingAdminModifierProxy m_licensingAdminModifierProxy;

    @Lazy
    @Autowired
    @Qualifier("licensingAdminReadOnlyProxy")
    LicensingAdminReadOnlyProxy m_licensingAdminReadOnlyProxy;

    @Override
    public ILicensingClientReadOnly getClientReadOnlyInstance()
    {
        boolean atrForServerV1FeatureFlagEnabled = FeatureFlags.isFeatureFlagSet(m_app, FEATURE_FLAG_ATR_FOR_SERVER_V1);
        // This setting is read directly with m_app.getBool, whereas the ATR switches go through
        // FeatureFlags.isFeatureFlagSet.
        boolean serverAuthorizationToRunEnabled = m_app.getBool(SERVERAUTHORIZATIONTORUN_ENABLED);

        m_logger.debug("Feature Flag: " + FEATURE_FLAG_ATR_FOR_SERVER_V1 + " is " + atrForServerV1FeatureFlagEnabled);
        m_logger.debug("Server Authorization To Run is enabled: " + serverAuthorizationToRunEnabled);

        // Read-only client access needs only the V1 flag. For example, with V1 on,
        // authorization-to-run on, and both public.enabled and saas.enabled off, the proxy is
        // returned; turning saas.enabled on falls back to the service.
        if (atrForServerV1FeatureFlagEnabled)
        {
            if (serverAuthorizationToRunEnabled && isOnPrem())
            {
                m_logger.info("Returning m_licensingClientReadOnlyProxy");
                return m_licensingClientReadOnlyProxy;
            }

            m_logger.debug("Returning m_serverProductKeyService");
            return m_serverProductKeyService;
        }
        else
        {
            m_logger.debug("Feature Flag: " + FEATURE_FLAG_ATR_FOR_SERVER_V1 + " is DISABLED.");
            m_logger.debug("Returning m_serverProductKeyService");
            return m_serverProductKeyService;
        }
    }

    public ILicensingAdminReadOnly getAdminReadOnlyInstance()
    {
        boolean atrForServerV1FeatureFlagEnabled = FeatureFlags.isFeatureFlagSet(m_app, FEATURE_FLAG_ATR_FOR_SERVER_V1);
        boolean atrForServerV2FeatureFlagEnabled = FeatureFlags.isFeatureFlagSet(m_app, FEATURE_FLAG_ATR_FOR_SERVER_V2);
        boolean serverAuthorizationToRunEnabled = m_app.getBool(SERVERAUTHORIZATIONTORUN_ENABLED);

        m_logger.debug("Feature Flag: " + FEATURE_FLAG_ATR_FOR_SERVER_V1 + " is " + atrForServerV1FeatureFlagEnabled);
        m_logger.debug("Feature Flag: " + FEATURE_FLAG_ATR_FOR_SERVER_V2 + " is " + atrForServerV2FeatureFlagEnabled);
        m_logger.debug("Server Authorization To Run is enabled: " + serverAuthorizationToRunEnabled);

        // Admin read access requires both the V1 and V2 flags. V1 alone, which is enough for
        // getClientReadOnlyInstance, still yields ServerProductKeyService here.
        if (atrForServerV1FeatureFlagEnabled && atrForServerV2FeatureFlagEnabled)
        {
            if (serverAuthorizationToRunEnabled && isOnPrem())
            {
                m_logger.info("getAdminReadOnlyInstance: Returning m_licensingAdminReadOnlyProxy");
                return m_licensingAdminReadOnlyProxy;
            }
            m_logger.debug("getAdminReadOnlyInstance: Returning m_serverProductKeyService");
            return m_serverProductKeyService;
        }
        else
        {
            m_logger.debug("getAdminReadOnlyInstance: Feature flag(s) are disabled. Returning m_serverProductKeyService");
            return m_serverProductKeyService;
        }
    }

    public ILicensingAdminModifier getAdminModifierInstance() {
        boolean atrForServerV1FeatureFlagEnabled = FeatureFlags.isFeatureFlagSet(m_app, FEATURE_FLAG_ATR_FOR_SERVER_V1);
        boolean atrForServerV2FeatureFlagEnabled = FeatureFlags.isFeatureFlagSet(m_app, FEATURE_FLAG_ATR_FOR_SERVER_V2);
        boolean serverAuthorizationToRunEnabled = m_app.getBool(SERVERAUTHORIZATIONTORUN_ENABLED);

        m_logger.debug("Feature Flag: " + FEATURE_FLAG_ATR_FOR_SERVER_V1 + " is " + atrForServerV1FeatureFlagEnabled);
        m_logger.debug("Feature Flag: " + FEATURE_FLAG_ATR_FOR_SERVER_V2 + " is " + atrForServerV2FeatureFlagEnabled);
        m_logger.debug("Server Authorization To Run is enabled: " + serverAuthorizationToRunEnabled);

        // Same four conditions as getAdminReadOnlyInstance, combined into one test and without
        // logging which implementation was chosen.
        if (atrForServerV1FeatureFlagEnabled && atrForServerV2FeatureFlagEnabled && serverAuthorizationToRunEnabled && isOnPrem())
        {
            return m_licensingAdminModifierProxy;
        }
        else
        {
            return m_serverProductKeyService;
        }
    }

    /**
     * Both settings are read on every call. On-premises means both are false, so either setting
     * being true disables every proxy path.
     */
    private boolean isOnPrem() {
        // returns true if not public or online
        boolean isPublic = m_app.getBool("public.enabled");
        m_logger.debug("isPublic = " + isPublic);
        boolean isOnline = m_app.getBool("saas.enabled");
        m_logger.debug("isOnline = " + isOnline);
        return !isPublic && !isOnline;
    }
}
