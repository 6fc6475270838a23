/*
 * Bridges this application's user model to a remote authentication service: it registers, finds,
 * updates and deactivates user identities and registers identity stores. The overloads without a
 * store name are gated by the AuthnServiceShadow feature flag and check the configured identity
 * store type. They then delegate to the overloads that take a store name, passing "default". Those
 * lower overloads build a request from an ILdapUser, or from a username and password, obtain a
 * fresh client from the proxy factory, and send the request through a helper that runs it inside a
 * gRPC Context carrying the acting user. Remote failures mostly reach callers as
 * ServiceUnavailableException, while a lookup that finds nothing yields null.
 */
package com.elverel.domain.user.auth;

import com.google.common.base.Strings;
import com.tableau.authn.v1.ActiveDirectoryIdentitySpecification;
import com.tableau.authn.v1.DeactivateUserIdentityRequest;
import com.tableau.authn.v1.DistinguishedNameCredentialIdentifier;
import com.tableau.authn.v1.EntryUuidCredentialIdentifier;
import com.tableau.authn.v1.ExternalIdentifierCredentialIdentifier;
import com.tableau.authn.v1.FindUserIdentityByCredentialIdentifierRequest;
import com.tableau.authn.v1.FindUserIdentityByCredentialIdentifierResponse;
import com.tableau.authn.v1.GuidCredentialIdentifier;
import com.tableau.authn.v1.IAuthnService;
import com.tableau.authn.v1.LdapIdentitySpecification;
import com.tableau.authn.v1.LocalIdentitySpecification;
import com.tableau.authn.v1.RegisterIdentityStoreRequest;
import com.tableau.authn.v1.RegisterUserIdentityRequest;
import com.tableau.authn.v1.RegisterUserIdentityResponse;
import com.tableau.authn.v1.SamAccountNameCredentialIdentifier;
import com.tableau.authn.v1.SecurityIdCredentialIdentifier;
import com.tableau.authn.v1.UUID;
import com.tableau.authn.v1.UpdateUserIdentityRequest;
import com.tableau.authn.v1.UsernameCredentialIdentifier;
import com.tableau.core.config.IAppConfig;
import com.tableau.grpc.clientbuilder.ProxyClientFactory;
import com.tableau.grpc.context.v1.ActorV1Context;
import com.tableau.grpc.context.v1.ProtobufActor;
import com.tableau.microservices.status.client.RemoteResourceAlreadyExistsException;
import com.tableau.microservices.status.client.RemoteResourceNotFoundException;
import com.elverel.core.FeatureFlags;
import com.elverel.domain.exceptions.ServiceUnavailableException;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.configuration.IdentityStoreType;

import io.grpc.Context;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Class that manages calls to the Authentication service that manages the user identity store.
 */
@Service
public class UserIdentityService implements IUserIdentityService {

    /**
     * Name of the feature flag read first by each overload that takes no store name; when it is
     * not set, those methods return null or return without contacting the service.
     */
    private static final String S_AUTHN_SERVICE_SHADOW_FEATURE_FLAG =
            "features.AuthnServiceShadow";

    /**
     * Configuration key whose value picks the request shape in register and update; the value is
     * matched against the two directory type constants below, and any other value is rejected with
     * IllegalArgumentException.
     */
    private static final String S_WGSERVER_DIRECTORY_SERVICE_TYPE =
            "wgserver.domain.directoryservice.type";
    private static final String S_ACTIVE_DIRECTORY_DIRECTORY_SERVICE_TYPE =
            "activedirectory";
    private static final String S_OPENLDAP_DIRECTORY_SERVICE_TYPE = "openldap";
    /**
     * Configuration key that the LDAP lookup only tests for being null or empty; its value is not
     * otherwise used in this class.
     */
    private static final String S_OPENLDAP_ENTRY_UUID_ATTRIBUTE =
            "wgserver.domain.ldap.guid";

    /**
     * Consulted on each call rather than cached, so the feature flag, the store type and the
     * directory service type are evaluated per request.
     */
    private final IAppConfig m_appConfig;
    /**
     * Source of a new IAuthnService client in every method that talks to the service; no client is
     * held between calls.
     */
    private final ProxyClientFactory m_proxyClientFactory;

    /**
     * Spring injects both collaborators here; they are the only instance state and are not
     * reassigned after construction.
     */
    @Autowired
    public UserIdentityService(IAppConfig appConfig, ProxyClientFactory proxyClientFactory) {
        m_appConfig = appConfig;
        m_proxyClientFactory = proxyClientFactory;
    }

    /**
     * Parsing through java.util.UUID first makes a malformed string fail with
     * IllegalArgumentException before any request is built, and it normalises the value; for
     * example "123E4567-E89B-12D3-A456-426614174000" is sent as
     * "123e4567-e89b-12d3-a456-426614174000".
     */
    private static UUID stringUuidToProtobufUuid(String stringUuid) {
        return javaUuidToProtobufUuid(java.util.UUID.fromString(stringUuid));
    }
    
    /**
     * Carries the UUID as its canonical string in the value field; a null argument fails with
     * NullPointerException on toString, so callers must pass a non-null UUID.
     */
    private static UUID javaUuidToProtobufUuid(java.util.UUID javaUuid) {
        return UUID.newBuilder()
                           .setValue(javaUuid.toString())
                           .build();
    }
    
    /**
     * Inverse of javaUuidToProtobufUuid; a response value that is not a valid UUID string throws
     * IllegalArgumentException here, after the remote call has already succeeded.
     */
    private static java.util.UUID protobufUuidToJavaUuid(UUID protobufUuid) {
        return java.util.UUID.fromString(protobufUuid.getValue());
    }

    /**
     * Copies user id, site id, name and session id from the acting user into an actor and returns
     * a Context holding it; callers use Context.call, so the actor is attached only while the
     * lambda runs and is detached afterwards, even when the call throws.
     */
    private static Context withActor(IAuthenticatedUser actingUser) {
        ProtobufActor actor = ProtobufActor.newBuilder()
                                           .setUserId(actingUser.getUserId())
                                           .setSiteId(actingUser.getSiteId())
                                           .setUsername(actingUser.getName())
                                           .setSessionId(actingUser.getSessionId())
                                           .build();

        return ActorV1Context.with(actor);
    }

    /**
     * The username is always set, but the protected password only when it has non-whitespace
     * content; a null, empty or blank password, such as the StringUtils.EMPTY passed by
     * updateUserIdentityExternalId, leaves the password field unset.
     */
    private static LocalIdentitySpecification supplyLocalSpecification(String username,
                                                                       String protectedPassword) {
        LocalIdentitySpecification.Builder specificationBuilder =
            LocalIdentitySpecification.newBuilder()
                                      .setUsername(username);

        if (StringUtils.isNotBlank(protectedPassword)) {
            specificationBuilder.setProtectedPassword(protectedPassword);
        }

        return specificationBuilder.build();
    }

    /**
     * Security id, SAM account name, domain and GUID are copied unconditionally, so an Active
     * Directory user must have a non-null GUID; the UPN is the only optional field and is copied
     * only when getRawUpn is non-null.
     */
    private static ActiveDirectoryIdentitySpecification supplyActiveDirectorySpecification(
            ILdapUser ldapUser) {
        ActiveDirectoryIdentitySpecification.Builder specificationBuilder =
            ActiveDirectoryIdentitySpecification.newBuilder()
                                                .setSecurityId(ldapUser.getSecurityId())
                                                .setSamAccountName(ldapUser.getSAMAccountName())
                                                .setFqdn(ldapUser.getDomain())
                                                .setGuid(javaUuidToProtobufUuid(ldapUser.getGUID()));

        if (ldapUser.getRawUpn() != null) {
            specificationBuilder.setUpn(ldapUser.getRawUpn());
        }

        return specificationBuilder.build();
    }

    /**
     * The DN and username are always copied; unlike the Active Directory builder, this one
     * tolerates a missing GUID.
     */
    private static LdapIdentitySpecification supplyLdapSpecification(ILdapUser ldapUser) {
        LdapIdentitySpecification.Builder specificationBuilder =
            LdapIdentitySpecification.newBuilder()
                                     .setDn(ldapUser.getDistinguishedName())
                                     .setUsername(ldapUser.getUsername());

        if (ldapUser.getGUID() != null) {
            // The entry UUID is only set when the user has a GUID
            specificationBuilder.setEntryUuid(javaUuidToProtobufUuid(ldapUser.getGUID()));
        }

        return specificationBuilder.build();
    }

    // Implementation helpers to manage calls to the Authentication service.
    // All access to the client is wrapped in a call to supply an Actor Context.
    private static java.util.UUID registerUserIdentity(
            IAuthenticatedUser actingUser,
            IAuthnService authnService,
            RegisterUserIdentityRequest request) throws Exception {
        // Any exception from the service propagates through Context.call to the caller unchanged;
        // only a successful response reaches the UUID conversion.
        RegisterUserIdentityResponse response =
            withActor(actingUser)
                                               .call(() -> authnService.registerUserIdentity(request));
        return protobufUuidToJavaUuid(response.getIdentityUuid());
    }

    private static java.util.UUID findUserIdentityByCredentialIdentifier(
            IAuthenticatedUser actingUser,
            IAuthnService authnService,
            FindUserIdentityByCredentialIdentifierRequest request)
            throws Exception {
        // Not-found and other errors are not handled here, so each caller decides how a missing
        // identity is reported.
        FindUserIdentityByCredentialIdentifierResponse response =
            withActor(actingUser)
                                                             .call(() -> authnService.findUserIdentityByCredentialIdentifier(request));
        return protobufUuidToJavaUuid(response.getIdentityUuid());
    }

    private static void updateUserIdentity(
            IAuthenticatedUser actingUser,
            IAuthnService authnService,
            UpdateUserIdentityRequest request) throws Exception {
        // The response is discarded; only an exception signals failure.
        withActor(actingUser)
            .call(() -> authnService.updateUserIdentity(request));
    }

    /**
     * These three checks re-read the store type from configuration on every call; because they
     * compare against distinct constants, at most one is true for a given configuration.
     */
    private static boolean isLocal(IAppConfig appConfig) {
        return IdentityStoreType.configuredOn(appConfig) == IdentityStoreType.LOCAL;
    }

    private static boolean isActiveDirectory(IAppConfig appConfig) {
        return IdentityStoreType.configuredOn(appConfig) == IdentityStoreType.ACTIVE_DIRECTORY;
    }

    private static boolean isLdap(IAppConfig appConfig) {
        return IdentityStoreType.configuredOn(appConfig) == IdentityStoreType.LDAP;
    }

    @Override
    public java.util.UUID registerUserIdentity(IAuthenticatedUser actingUser,
                                               String username,
                                               String protectedPassword,
                                               Optional<String> externalId) {
        java.util.UUID identityUuid = null;
        // With the flag off, null comes back immediately, so callers receive null both when
        // shadowing is disabled and when nothing was registered.
        if (!FeatureFlags.isFeatureFlagSet(m_appConfig, S_AUTHN_SERVICE_SHADOW_FEATURE_FLAG)) {
            return identityUuid;
        }

        // Only a LOCAL store accepts username and password registration; any other store fails
        // with IllegalStateException, which is thrown outside the try and so is not wrapped.
        if (isLocal(m_appConfig)) {
            try {
                identityUuid = registerUserIdentity(actingUser,
                                                    "default",
                                                    username,
                                                    protectedPassword,
                                                    externalId);
            } catch (Exception exception) {
                // Covers both client creation and the remote call in the delegate overload,
                // wrapping any failure as ServiceUnavailableException with the original as its
                // cause.
                throw new ServiceUnavailableException(null, "Unable to register identity", exception);
            }
        } else {
            throw new IllegalStateException(
                "Unable to register identity; mismatched default identity store");
        }

        return identityUuid;
    }

    @Override
    public java.util.UUID registerUserIdentity(IAuthenticatedUser actingUser,
                                               ILdapUser ldapUser,
                                               Optional<String> externalId) {
        java.util.UUID identityUuid = null;
        if (!FeatureFlags.isFeatureFlagSet(m_appConfig, S_AUTHN_SERVICE_SHADOW_FEATURE_FLAG)) {
            return identityUuid;
        }

        // Accepts both directory store types, but the spec actually sent is chosen later from the
        // directory service type string; with an LDAP store and a directory type of
        // "activedirectory", an Active Directory spec is sent.
        if (isActiveDirectory(m_appConfig) || isLdap(m_appConfig)) {
            // Read outside the try; if the value matches neither known type, the delegate's
            // IllegalArgumentException is thrown inside the try and reaches the caller as
            // ServiceUnavailableException.
            String directoryServiceType = m_appConfig.getString(S_WGSERVER_DIRECTORY_SERVICE_TYPE);

            try {
                identityUuid = registerUserIdentity(actingUser,
                                                    "default",
                                                    directoryServiceType,
                                                    ldapUser,
                                                    externalId);
            } catch (Exception exception) {
                throw new ServiceUnavailableException(null, "Unable to register identity", exception);
            }
        } else {
            throw new IllegalStateException(
                "Unable to register identity; mismatched default identity store");
        }

        return identityUuid;
    }

    @Override
    public java.util.UUID findUserIdentityByCredentialIdentifier(IAuthenticatedUser actingUser,
                                                                 ILdapUser ldapUser) {
        java.util.UUID identityUuid = null;
        // Same gate as registration: with the flag off the lookup returns null without reading the
        // store type or the user.
        if (!FeatureFlags.isFeatureFlagSet(m_appConfig, S_AUTHN_SERVICE_SHADOW_FEATURE_FLAG)) {
            return identityUuid;
        }

        CredentialIdentifierType credentialIdentifierType;
        String credentialIdentifierValue;

        // Active Directory identities are looked up by GUID, so getGUID must be non-null; a null
        // GUID throws NullPointerException here, before the try.
        if (isActiveDirectory(m_appConfig)) {
            credentialIdentifierType = CredentialIdentifierType.GUID;
            credentialIdentifierValue = ldapUser.getGUID().toString();
        } else if (isLdap(m_appConfig)) {
            // Mirrors what LDAP registration sent: the DN always, and the GUID as entry UUID.
            // Without the attribute configured, or without a GUID, the DN is the key.
            if (Strings.isNullOrEmpty(m_appConfig.getString(S_OPENLDAP_ENTRY_UUID_ATTRIBUTE))
                    || ldapUser.getGUID() == null) {
                // Example: with the entry UUID attribute key unset, a user with DN
                // "uid=a,ou=people" is searched by that DN even when it also has a GUID.
                credentialIdentifierType = CredentialIdentifierType.DISTINGUISHED_NAME;
                credentialIdentifierValue = ldapUser.getDistinguishedName();
            } else {
                // Reached only when the attribute key is configured and the GUID is present; the
                // delegate parses this string back into a UUID.
                credentialIdentifierType = CredentialIdentifierType.ENTRY_UUID;
                credentialIdentifierValue = ldapUser.getGUID().toString();
            }
        } else {
            throw new IllegalStateException(
                "Unable to search for identity; mismatched default identity store");
        }

        // The delegate already maps not-found to null and service failures to
        // ServiceUnavailableException; a malformed GUID string thrown from its switch is caught by
        // the second handler here and also becomes ServiceUnavailableException.
        try {
            identityUuid = findUserIdentityByCredentialIdentifier(actingUser,
                                                                  "default",
                                                                  credentialIdentifierType,
                                                                  credentialIdentifierValue);
        } catch (RemoteResourceNotFoundException notFoundException) {
            // A missing identity is reported as null, the same value returned when the flag is
            // off.
            identityUuid = null;
        } catch (Exception exception) {
            throw new ServiceUnavailableException(null, "Unable to search for identity", exception);
        }

        return identityUuid;
    }

    @Override
    public void updateUserIdentity(IAuthenticatedUser actingUser,
                                   java.util.UUID identityUuid,
                                   ILdapUser ldapUser) {
        if (!FeatureFlags.isFeatureFlagSet(m_appConfig, S_AUTHN_SERVICE_SHADOW_FEATURE_FLAG)) {
            return;
        }

        try {
            // The store-type check sits inside the try, so a mismatched store surfaces as
            // ServiceUnavailableException with the IllegalStateException as its cause; the
            // delegate then repeats the same check.
            if (isActiveDirectory(m_appConfig) || isLdap(m_appConfig)) {
                String directoryServiceType = m_appConfig.getString(
                    S_WGSERVER_DIRECTORY_SERVICE_TYPE);

                updateUserIdentity(actingUser,
                                   "default",
                                   directoryServiceType,
                                   identityUuid,
                                   ldapUser);
            } else {
                throw new IllegalStateException(
                    "Unable to register identity; mismatched default identity store");
            }
        } catch (Exception exception) {
            throw new ServiceUnavailableException(null, "Unable to update identity", exception);
        }
    }

    @Override
    public void deactivateUserIdentity(IAuthenticatedUser actingUser,
                                       java.util.UUID identityUuid) {
        if (!FeatureFlags.isFeatureFlagSet(m_appConfig, S_AUTHN_SERVICE_SHADOW_FEATURE_FLAG)) {
            return;
        }

        try {
            // Unlike the other gated methods, deactivation has no store-type check and runs for
            // any configured store.
            deactivateUserIdentity(actingUser,
                                   "default",
                                   identityUuid);
        } catch (Exception exception) {
            throw new ServiceUnavailableException(null, "Unable to deactivate identity", exception);
        }
    }

    @Override
    public java.util.UUID registerUserIdentity(IAuthenticatedUser actingUser,
                                               String identityStoreName,
                                               String username,
                                               String protectedPassword,
                                               Optional<String> externalId) throws Exception {
        RegisterUserIdentityRequest.Builder requestBuilder = RegisterUserIdentityRequest.newBuilder()
                                                                                        .setIdentityStoreName(
                                                                                            identityStoreName);
        
        // An empty Optional leaves the external id unset on the request.
        if (externalId.isPresent()) {
            requestBuilder.setExternalId(externalId.get());
        }
        
        RegisterUserIdentityRequest request =
            requestBuilder.setLocal(supplyLocalSpecification(username, protectedPassword))
                .build();

        // A new client is requested for this call; failures from the factory or the service
        // propagate to the caller, since this overload declares throws Exception and does not wrap
        // them.
        IAuthnService authnService =
            (IAuthnService) m_proxyClientFactory.createClient(IAuthnService.class);

        return registerUserIdentity(actingUser, authnService, request);
    }

    @Override
    public java.util.UUID registerUserIdentity(IAuthenticatedUser actingUser,
                                               String identityStoreName,
                                               String directoryServiceType,
                                               ILdapUser ldapUser,
                                               Optional<String> externalId) throws Exception {
        RegisterUserIdentityRequest.Builder requestBuilder = RegisterUserIdentityRequest.newBuilder()
                                                                                        .setIdentityStoreName(
                                                                                            identityStoreName);
        // The store name and optional external id are set before the switch, so both directory
        // branches carry them.
        if (externalId.isPresent()) {
            requestBuilder.setExternalId(externalId.get());
        }        
                
        RegisterUserIdentityRequest request;

        // Matching is exact and case-sensitive: "activedirectory" selects the Active Directory
        // spec, "openldap" the LDAP spec, and anything else, for example "ActiveDirectory", throws
        // IllegalArgumentException; a null string makes the String switch throw
        // NullPointerException.
        switch (directoryServiceType) {
            case S_ACTIVE_DIRECTORY_DIRECTORY_SERVICE_TYPE:
                request = requestBuilder.setActiveDirectory(supplyActiveDirectorySpecification(
                    ldapUser))
                    .build();
                break;
            case S_OPENLDAP_DIRECTORY_SERVICE_TYPE:
                request = requestBuilder.setLdap(supplyLdapSpecification(ldapUser))
                    .build();
                break;
            default:
                throw new IllegalArgumentException("Invalid directory service type: " +
                                                   directoryServiceType);
        }

        IAuthnService authnService =
            (IAuthnService) m_proxyClientFactory.createClient(IAuthnService.class);

        return registerUserIdentity(actingUser, authnService, request);
    }

    @Override
    public java.util.UUID findUserIdentityByCredentialIdentifier(IAuthenticatedUser actingUser,
                                                                 String identityStoreName,
                                                                 CredentialIdentifierType credentialIdentifierType,
                                                                 String credentialIdentifierValue) {
        // The store name is set before the switch, so every branch's request targets the same
        // store.
        FindUserIdentityByCredentialIdentifierRequest.Builder requestBuilder =
            FindUserIdentityByCredentialIdentifierRequest.newBuilder()
                                                         .setIdentityStoreName(identityStoreName);

        FindUserIdentityByCredentialIdentifierRequest request;

        // Each branch sets exactly one credential identifier message; GUID and ENTRY_UUID values
        // must be UUID strings, or stringUuidToProtobufUuid throws before any client is created.
        switch (credentialIdentifierType) {
            case SECURITY_ID:
                SecurityIdCredentialIdentifier securityIdCredentialIdentifier =
                    SecurityIdCredentialIdentifier.newBuilder()
                                                  .setSecurityId(credentialIdentifierValue)
                                                  .build();
                request = requestBuilder.setSecurityId(securityIdCredentialIdentifier).build();
                break;
            case GUID:
                GuidCredentialIdentifier guidCredentialIdentifier =
                    GuidCredentialIdentifier.newBuilder()
                                            .setGuid(stringUuidToProtobufUuid(credentialIdentifierValue))
                                            .build();
                request = requestBuilder.setGuid(guidCredentialIdentifier).build();
                break;
            case USERNAME:
                UsernameCredentialIdentifier usernameCredentialIdentifier =
                    UsernameCredentialIdentifier.newBuilder()
                                                .setUsername(credentialIdentifierValue)
                                                .build();
                request = requestBuilder.setUsername(usernameCredentialIdentifier).build();
                break;
            case ENTRY_UUID:
                EntryUuidCredentialIdentifier entryUuidCredentialIdentifier =
                    EntryUuidCredentialIdentifier.newBuilder()
                                                 .setEntryUuid(stringUuidToProtobufUuid(
                                                     credentialIdentifierValue))
                                                 .build();
                request = requestBuilder.setEntryUuid(entryUuidCredentialIdentifier).build();
                break;
            case DISTINGUISHED_NAME:
                DistinguishedNameCredentialIdentifier dnCredentialIdentifier =
                    DistinguishedNameCredentialIdentifier.newBuilder()
                                                         .setDistinguishedName(credentialIdentifierValue)
                                                         .build();
                request = requestBuilder.setDistinguishedName(dnCredentialIdentifier).build();
                break;
            case DOMAIN_QUALIFIED_SAM_ACCOUNT_NAME:
                SamAccountNameCredentialIdentifier samAccountNameCredentialIdentifier =
                    SamAccountNameCredentialIdentifier.newBuilder()
                                                      .setDomainQualifiedSamAccountName(credentialIdentifierValue)
                                                      .build();
                request = requestBuilder.setDomainQualifiedSamAccountName(
                    samAccountNameCredentialIdentifier)
                                        .build();
                break;
            case EXTERNAL_ID:
                ExternalIdentifierCredentialIdentifier externalIdentifierCredentialIdentifier =
                    ExternalIdentifierCredentialIdentifier.newBuilder()
                                                          .setExternalId(credentialIdentifierValue)
                                                          .build();
                request = requestBuilder.setExternalId(externalIdentifierCredentialIdentifier).build();
                break;
            // Any CredentialIdentifierType constant not listed above is rejected here, before a
            // client is created.
            default:
                throw new IllegalArgumentException("Unsupported credential identifier type: " +
                                                   credentialIdentifierType);
        }

        // Only client creation and the remote call are inside the try, so argument errors from the
        // switch escape unwrapped; a not-found reply becomes null, and any other failure becomes
        // ServiceUnavailableException.
        try {
            IAuthnService authnService =
                (IAuthnService) m_proxyClientFactory.createClient(IAuthnService.class);

            return findUserIdentityByCredentialIdentifier(actingUser, authnService, request);
        } catch (RemoteResourceNotFoundException notFoundException) {
            return null;
        } catch (Exception exception) {
            throw new ServiceUnavailableException(null, "Unable to search for identity", exception);
        }
    }

    @Override
    public void updateUserIdentity(IAuthenticatedUser actingUser,
                                   String identityStoreName,
                                   String directoryServiceType,
                                   java.util.UUID identityUuid,
                                   ILdapUser ldapUser) throws Exception {
        // Repeats the wrapper's store-type check so that direct callers of this overload are held
        // to the same rule; it throws before any request is built.
        if (!isActiveDirectory(m_appConfig) && !isLdap(m_appConfig)) {
            throw new IllegalStateException(
                "Unable to register identity; mismatched default identity store");
        }

        // The identity is addressed only by its UUID, which must be non-null; unlike registration,
        // no store name or external id is placed on this request.
        UpdateUserIdentityRequest.Builder requestBuilder = UpdateUserIdentityRequest.newBuilder()
                                                                                    .setIdentityUuid(javaUuidToProtobufUuid(identityUuid));
        
        UpdateUserIdentityRequest request;

        // Uses the same exact-string matching as registration: the directory service type alone
        // picks the Active Directory or the LDAP spec, and unknown values throw
        // IllegalArgumentException.
        switch (directoryServiceType) {
            case S_ACTIVE_DIRECTORY_DIRECTORY_SERVICE_TYPE:
                request = requestBuilder.setActiveDirectory(supplyActiveDirectorySpecification(
                    ldapUser))
                    .build();
                break;
            case S_OPENLDAP_DIRECTORY_SERVICE_TYPE:
                request = requestBuilder.setLdap(supplyLdapSpecification(ldapUser))
                    .build();
                break;
            default:
                throw new IllegalArgumentException("Invalid directory service type: " +
                                                   directoryServiceType);
        }

        IAuthnService authnService =
            (IAuthnService) m_proxyClientFactory.createClient(IAuthnService.class);

        updateUserIdentity(actingUser, authnService, request);
    }

    @Override
    public void deactivateUserIdentity(IAuthenticatedUser actingUser,
                                       String identityStoreName,
                                       java.util.UUID identityUuid) throws Exception {
        // A null identityUuid fails in javaUuidToProtobufUuid before any client is created.
        DeactivateUserIdentityRequest request =
            DeactivateUserIdentityRequest.newBuilder()
                                         .setIdentityUuid(javaUuidToProtobufUuid(identityUuid))
                                         .build();

        IAuthnService authnService =
            (IAuthnService) m_proxyClientFactory.createClient(IAuthnService.class);

        // Scope the call to the acting user
        withActor(actingUser).call(() -> authnService.deactivateUserIdentity(request));
    }
    
    @Override
    public void updateUserIdentityExternalId(IAuthenticatedUser actingUser,
                                             String username,
                                             java.util.UUID identityUuid,
                                             String externalId) throws Exception {
        // Uses the local spec whatever store is configured; passing StringUtils.EMPTY as the
        // password means supplyLocalSpecification sets only the username, so the request carries
        // the identity UUID, the external id and the username. There is no flag check and no
        // wrapping of exceptions here.
        UpdateUserIdentityRequest.Builder requestBuilder = UpdateUserIdentityRequest.newBuilder()
                                                                                    .setIdentityUuid(javaUuidToProtobufUuid(identityUuid))
                                                                                    .setExternalId(externalId);
        UpdateUserIdentityRequest request =
            requestBuilder.setLocal(supplyLocalSpecification(username, StringUtils.EMPTY))
                .build();

        IAuthnService authnService =
            (IAuthnService) m_proxyClientFactory.createClient(IAuthnService.class);

        updateUserIdentity(actingUser, authnService, request);
    }
    
    @Override
    public void registerIdentityStore(IAuthenticatedUser actingUser,
                                      IdentityStoreType identityStoreType,
                                      String name,
                                      String displayName) throws Exception {
        // A null result means the domain store type has no service equivalent, so registration
        // stops before any client is created.
        com.tableau.authn.v1.IdentityStoreType convertedIdentityStoreType =
            convertIdentityStoreType(identityStoreType);
        
        if (convertedIdentityStoreType == null) {
            throw new IllegalStateException(
            "Unable to register identity; unsupported identity store type");
        }
        
        RegisterIdentityStoreRequest request = RegisterIdentityStoreRequest.newBuilder()
                                                                           .setType(convertedIdentityStoreType)
                                                                           .setName(name)
                                                                           .setDisplayName(displayName)
                                                                           .build();
        
        IAuthnService authnService =
            (IAuthnService) m_proxyClientFactory.createClient(IAuthnService.class);
        
        // A RemoteResourceAlreadyExistsException is swallowed, so registering an existing store
        // name again completes normally; any other failure is replaced by an IllegalStateException
        // naming the store, without the original exception as its cause.
        try {
            // Scope the call to the acting user
            withActor(actingUser).call(() -> authnService.registerIdentityStore(request));
        } catch (Exception e) {
            // ignore registration of pre-existing stores
            if (!(e instanceof RemoteResourceAlreadyExistsException)) {
                throw new IllegalStateException(
                String.format("Unable to register the identity store %s", name));
            }
        }
    }

    /**
     * LOCAL, ACTIVE_DIRECTORY and LDAP map by name to the service's enum; any other constant maps
     * to null, which registerIdentityStore turns into IllegalStateException.
     */
    private com.tableau.authn.v1.IdentityStoreType convertIdentityStoreType(
        IdentityStoreType identityStoreType) {
        switch (identityStoreType) {
            case LOCAL:
                return com.tableau.authn.v1.IdentityStoreType.LOCAL;
            case ACTIVE_DIRECTORY:
                return com.tableau.authn.v1.IdentityStoreType.ACTIVE_DIRECTORY;
            case LDAP:
                return com.tableau.authn.v1.IdentityStoreType.LDAP;
            default:
                return null;
        }
    }
}
