/*
 * Registers identity providers with the SecurityManager in two ways. At Spring start-up,
 * postInitialization always registers the OAuth provider. It then adds a directory provider and a
 * single-sign-on or OpenID provider chosen by the configured identity store type. Separately, init
 * scans a config directory for files whose names match a pattern. It loads each file as
 * properties, then reflectively builds, initialises and registers the class named by its provider
 * key. Both paths register with the current SecurityManager field, which setSecurityManager can
 * replace.
 */
package com.elverel.domain.user;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.configuration.IdentityStoreType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Setup and Instantiates Identity Providers based on config file stored in tableau configuration directory. */
@Component
public class IdentityProviderConfigManager {
	
	/**
	 * This is appended to getRootConfigurationDir, which returns an empty string, so the scan uses
	 * this path exactly as written.
	 */
	private static String s_idpConfigDir = "/wgserver/idp";
	
	/**
	 * String.matches applies this as a regular expression to the whole file name, so the star
	 * repeats the underscore. For example, 'idp_config' and 'idpconfig' match, but
	 * 'idp_ldap_config' does not.
	 */
	private static String s_idpConfigFileFilter = "idp_*config";
	
	private final IAppConfig m_app;
	private final ListableBeanFactory m_beanFactory;
	private final IAuthenticationConfigurationService m_authenticationConfigService;

	private SecurityManager m_securityManager;

	/**
	 * @param app The application configuration
	 * @param securityManager The Security Manager
	 * @param beanFactory An injected bean factory
	 * @param authenticationConfigService The authentication configuration service
	 */
	@Autowired
	public IdentityProviderConfigManager(IAppConfig app,
										 SecurityManager securityManager,
										 ListableBeanFactory beanFactory,
										 IAuthenticationConfigurationService authenticationConfigService) {
		m_app = app;
		m_securityManager = securityManager;
		m_beanFactory = beanFactory;
		m_authenticationConfigService = authenticationConfigService;
	}
	
	/**
	 * Registers the identity providers for the configured identity store with the Security Manager.
	 */
	@PostConstruct
	public void postInitialization() {
		m_securityManager.registerIdentityProvider(
	    m_beanFactory.getBean(OAuthIdentityProvider.class));

		// Every case except UNKNOWN and unmatched values registers exactly two more providers, on
		// top of the OAuth one above.
		switch (IdentityStoreType.configuredOn(m_app)) {
		case ACTIVE_DIRECTORY:
			m_securityManager.registerIdentityProvider(
					m_beanFactory.getBean(ADIdentityProvider.class));
			m_securityManager.registerIdentityProvider(
					m_beanFactory.getBean(SSOIdentityProvider.class));
		break;
		case LDAP:
			m_securityManager.registerIdentityProvider(
					m_beanFactory.getBean(LDAPIdentityProvider.class));
			m_securityManager.registerIdentityProvider(
					m_beanFactory.getBean(SSOIdentityProvider.class));
		break;
		case EXTERNAL:
			m_securityManager.registerIdentityProvider(
					m_beanFactory.getBean(ExternalIdentityProvider.class));
			m_securityManager.registerIdentityProvider(
					m_beanFactory.getBean(SSOIdentityProvider.class));
		break;
		case LOCAL:
			m_securityManager.registerIdentityProvider(
					m_beanFactory.getBean(LocalIdentityProvider.class));
			// For a local store, OpenID Connect takes the place of the SSO provider rather than
			// joining it.
			if (m_authenticationConfigService.isOpenIDConnectEnabled()) {
				m_securityManager.registerIdentityProvider(
					m_beanFactory.getBean(OpenIDIdentityProvider.class));
			} else {
				m_securityManager.registerIdentityProvider(
					m_beanFactory.getBean(SSOIdentityProvider.class));
			}
		break;
		case UNKNOWN:
		break;
		default:
		break;
		}

	}
	
	void setSecurityManager(SecurityManager securityManager) {
			m_securityManager = securityManager;
	}

	
	/**
	 * Setup Identity Providers from config file definition and add to security provider.
	 */
	@SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "legacy code")
	public void init() throws IOException {
		final File wgServerConfigDir = new File(getRootConfigurationDir() + s_idpConfigDir);
		final FileFilter idpConfigFileFilter = pathname -> {
			if (pathname.getName().matches(s_idpConfigFileFilter)) {
				return true;
			}
			return false;
		};
		
		// Files are handled in the order listFiles returns them, and the first IOException stops
		// the remaining files.
		for(File idpConfigFile: wgServerConfigDir.listFiles(idpConfigFileFilter)) {
			createIdentityProvider(idpConfigFile);		
		}
	}
	
	private void createIdentityProvider(File idpConfig) throws IOException {
		Properties idpConfigProperties = new Properties();
		try (InputStream idpConfigStream = new FileInputStream(idpConfig)) {
			idpConfigProperties.load(idpConfigStream);
		}
		// The provider property must name a fully qualified class with an accessible no-argument
		// constructor. A class that is missing, does not implement IIdentityProvider or cannot be
		// instantiated surfaces as an IOException.
		String providerClassName = idpConfigProperties.getProperty("provider");
		try {
			Class<?> providerKlass = Class.forName(providerClassName);
			// Ensure the class we are getting is an Identity Provider
			if (!IIdentityProvider.class.isAssignableFrom(providerKlass)) {
				throw new IOException("Provider Class is not an Identity Provider class");
			}	
			// Providers built here are plain reflective instances, not Spring beans. They receive
			// only the file's properties through init, which runs before registration.
			IIdentityProvider identityProvider = (IIdentityProvider) providerKlass.newInstance();
			identityProvider.init(idpConfigProperties);
			m_securityManager.registerIdentityProvider(identityProvider);
		} catch (ClassNotFoundException ex) {
				throw new IOException(ex);
		} catch (InstantiationException ex) {
				throw new IOException(ex);
		} catch (IllegalAccessException ex) {
				throw new IOException(ex);
		}

	}

	private String getRootConfigurationDir() {
		return "";
	}
}
