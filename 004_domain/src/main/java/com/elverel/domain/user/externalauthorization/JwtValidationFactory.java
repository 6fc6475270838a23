package com.elverel.domain.user.externalauthorization;

import com.tableau.core.config.IAppConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JwtValidationFactory
{
    private final static Logger LOGGER = LoggerFactory.getLogger(JwtValidationFactory.class);
    private final IAppConfig m_app;
    /**
     * Each strategy is keyed by its own type. If two strategies share a type, one silently
     * replaces the other.
     */
    private Map<JwtValidationType, JwtValidationStrategy> m_strategies;
    private String m_authServerIssuer = "";

    @Autowired
    public JwtValidationFactory(final IAppConfig appConfig, final Set<JwtValidationStrategy> strategySet) {
        m_app = appConfig;
        createStrategies(strategySet);
    }

    /**
     * Config is read here rather than in the constructor, so getValidationStrategy must not run
     * before this.
     */
    @PostConstruct
    public void init() {
        m_authServerIssuer = m_app.getString("vizportal.oauth.external_authorization_server.issuer");
    }

    /**
     * A missing header issuer, or one equal to the configured issuer, selects EAS. Any other value
     * selects Connected Apps.
     */
    public JwtValidationStrategy getValidationStrategy(String issuerInHeader) {
        JwtValidationType type;

        // EAS does not require the iss to be in the JWT header
        if (issuerInHeader == null || issuerInHeader.equals(m_authServerIssuer)) {
            LOGGER.info("Validating JWT via External Authorization Server");
            type = JwtValidationType.EAS;
        } else {
            // If iss is present we assume its because we're using Connected Apps.
            // Though its important to note this means Connected Apps require the iss in the JWT header.
            LOGGER.info("Validating JWT via Connected Apps");
            type = JwtValidationType.CONNECTED_APPS;
        }
        // This is null when no registered strategy has the chosen type.
        return m_strategies.get(type);
    }

    private void createStrategies(final Set<JwtValidationStrategy> strategySet) {
        m_strategies = new HashMap<>();
        strategySet.forEach(strategy -> m_strategies.put(strategy.getStrategyType(), strategy));
    }
}
