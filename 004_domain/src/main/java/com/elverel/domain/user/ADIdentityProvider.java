/*
 * Active Directory identity provider: it checks a user name and password against the directory
 * and, when configured, records a stable identifier for the user. It claims only UserCredential.
 * getIdentity first resolves the identity through the user service as the service process user,
 * then verifies the password. The public verifyUserIdentity instead splits the name using the
 * default domain and returns null on failure. On Windows, verification is a native LogonUser call
 * through JNA. On Linux, it is an LDAP logon. With legacy identity matching disabled, a success
 * stores the Windows SID or the LDAP GUID on the identity.
 */
package com.elverel.domain.user;

import com.sun.jna.LastErrorException;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.auth.Credential;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IdentityUtils;
import com.elverel.domain.user.auth.UserCredential;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ADIdentityProvider implements IIdentityProvider {
    private static Logger s_logger = LoggerFactory.getLogger(ADIdentityProvider.class);

    private final IUserService m_userService;
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final ILdapSearchService m_ldapSearchService;
    private final IAuthorizationService m_authorizationService;
    private final IUserIdentityConfiguration m_userIdentityConfiguration;

    @Autowired
    public ADIdentityProvider(IUserService userService, IAuthenticationConfigurationService authenticationConfigService, 
            ILdapSearchService ldapSearchService, IAuthorizationService authorizationService, IUserIdentityConfiguration userIdentityConfiguration) {
        m_userService = userService;
        m_authenticationConfigService = authenticationConfigService;
        m_ldapSearchService = ldapSearchService;
        m_authorizationService = authorizationService;
        m_userIdentityConfiguration = userIdentityConfiguration;
    }

    @Override
    public String getProviderIdentifier() {
        return "activedirectory";
    }

    @Override
    public void init(Properties props) {}

    @Override
    public boolean claim(Credential c) {
        // Only UserCredential is claimed; any other credential type, and null, gives false, since
        // instanceof is false for null.
        if (c instanceof UserCredential) {
            return true;
        }

        return false;
    }

    @Override
    public UserIdentity getIdentity(Credential c) throws LoginFailedException {
        if (!(c instanceof UserCredential)) {
            throw new TableauRuntimeException("Expecting any credential to be passed in to be UserCredential. Instead got " + c.getClass().toString(),
                    new ServerStatusInfo(new TableauErrorCode(-1180555972), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
        }

        String rawUsername = ((UserCredential) c).getUserName();
        String password = ((UserCredential) c).getPassword();

        IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        // The lookup runs as the service process user, not as the user logging in, because nobody
        // is authenticated yet. Exceptions from the user service pass through
        // CheckedExceptionHandler.wrapUserVisibilityException.
        UserIdentity userIdentity = CheckedExceptionHandler.wrapUserVisibilityException(() -> m_userService.resolveUserIdentity(serviceProcessUser, rawUsername));
        // A password that fails verification surfaces as LoginFailedException with a generic
        // message, so the caller cannot tell a wrong name from a wrong password.
        if(!verifyUserIdentity(userIdentity, password)) {
            throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Invalid username or password.");
        }
        return userIdentity;
    }

    public UserIdentity verifyUserIdentity(Credential creds) {
        if (!(creds instanceof UserCredential)) {
            throw new TableauRuntimeException("Expecting any credential to be passed in to be UserCredential. Instead got " + creds.getClass().toString(),
                    new ServerStatusInfo(new TableauErrorCode(448362406), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
        }

        String username = ((UserCredential) creds).getUserName();
        String password = ((UserCredential) creds).getPassword();
        // A name without an explicit domain gets the configured default domain, as decided by
        // IdentityUtils.splitUsernameDomainString.
        UserIdentity userIdentity = IdentityUtils.splitUsernameDomainString(username, m_authenticationConfigService.getDefaultDomainName());
        // Unlike getIdentity, failure here returns null instead of throwing; callers must check
        // for null.
        if(verifyUserIdentity(userIdentity, password)) {
            return userIdentity;
        }
        return null;
    }

    private boolean verifyUserIdentity(UserIdentity userIdentity, String password) {
        String userName = userIdentity.getUserName();
        String domain = userIdentity.getDomain();
        // For example, user name "user1" and domain "CORP" give "user1@CORP"; a name that already
        // has a domain, "user1@CORP", gives "user1@CORP@CORP".
        String qualifiedUserName = String.format("%s@%s", userName, domain);
        s_logger.info("AD Logon attempt for user " + qualifiedUserName);
        boolean isValid = false;
        // On a platform that is neither Windows nor Linux, no branch runs and the result stays
        // false.
        if (Platform.isWindows()) {
            // "default" here indicates the identity store where the user is defined. In the case of AD or local OS though,
            // the identity store is always default.
            // The identity store is only set when legacy identity matching is disabled.
            if(m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
                String sidString = windowsLogonAndGetSidString(qualifiedUserName, domain, password);
                // A blank or null SID means the logon failed. The identity is changed only on
                // success, so a failed attempt leaves its fields as they were.
                isValid = StringUtils.isNotBlank(sidString);
                if(isValid) {
                    userIdentity.setIdentityStoreName("default");
                    userIdentity.setCredentialIdentifierType(CredentialIdentifierType.SECURITY_ID);
                    userIdentity.setCredentialIdentifierValue(sidString);
                }
            } else{
                // First try the combined username@domain format with a null domain. If that fails,
                // fall back to the distinct username and domain, unless the username already ends
                // with that same domain.
                isValid = windowsLogon(qualifiedUserName, null, password);
                if (!isValid) {
                    // Check to see if the userName already has the domain in it, otherwise we may end up
                    // doing the same failed AD logon again.
                    if (!userName.substring(userName.lastIndexOf('@') + 1).equalsIgnoreCase(domain)) {
                        isValid = windowsLogon(userName, domain, password);
                    }
                }
            }
        } else if (Platform.isLinux()) {
            ILdapUser ldapUser = linuxLogon(qualifiedUserName, password);
            isValid = (ldapUser != null);
            // The GUID is stored only when legacy matching is disabled and the logon returned a
            // user, so ldapUser is non-null here.
            if(m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled() && isValid) {
                userIdentity.setIdentityStoreName("default");
                userIdentity.setCredentialIdentifierType(CredentialIdentifierType.GUID);
                userIdentity.setCredentialIdentifierValue(ldapUser.getGUID().toString());
            }
        }
        return isValid;
    }

    private ILdapUser linuxLogon(String qualifiedUserName, String password) {
        s_logger.info("AD Logon attempt for user " + qualifiedUserName);

        // The LDAP search service does the bind; a null result means the logon failed.
        ILdapUser userLdapUser = m_ldapSearchService.logonUser(qualifiedUserName, password);

        if (userLdapUser != null) {
            s_logger.info("AD sign in attempt for: " + qualifiedUserName + " succeeded");
        } else {
            s_logger.info("AD sign in attempt for: " + qualifiedUserName + " failed");
        }
        return userLdapUser;
    }

    /**
     * Network logon type with the default provider. The returned token is used only as a success
     * signal.
     */
    private boolean windowsLogon(String userName, String domain, String password) {
        int logOnProvider = WinBase.LOGON32_PROVIDER_DEFAULT;
        int logOnType = WinBase.LOGON32_LOGON_NETWORK;
        WinNT.HANDLEByReference phToken = null;
        try {
            phToken = new WinNT.HANDLEByReference();
            if (!Advapi32.INSTANCE.LogonUser(userName, domain, password,
                    logOnType, logOnProvider, phToken)) {
                // getLastError runs while the message string is built, before the logger is
                // called, so the Win32 error it reads is still the one from LogonUser.
                s_logger.error("AD Logon failed with following message: "
                        + getLastError());
                return false;
            }
            return true;
        } finally {
            if (phToken != null) {
                // The finally block closes the token handle on both the success and the failure
                // return.
                Kernel32.INSTANCE.CloseHandle(phToken.getValue());
            }
        }
    }

    private String windowsLogonAndGetSidString(String userName, String domain, String password) {
    	int logOnProvider = WinBase.LOGON32_PROVIDER_DEFAULT;
        int logOnType = WinBase.LOGON32_LOGON_NETWORK;
        WinNT.HANDLEByReference phToken = null;
        try {
            phToken = new WinNT.HANDLEByReference();
            if (!Advapi32.INSTANCE.LogonUser(userName, domain, password,
                    logOnType, logOnProvider, phToken)) {
                s_logger.error("AD Logon failed with following message: "
                        + getLastError());
                return null;
            }
            // The account must be read while the token is still open; the finally block closes the
            // handle only after this return value is computed.
            Advapi32Util.Account targetAccount = Advapi32Util.getTokenAccount(phToken.getValue());
            return targetAccount.sidString;
        } finally {
            if (phToken != null) {
                Kernel32.INSTANCE.CloseHandle(phToken.getValue());
            }
        }
    }

    public Iterator<DomainInfo> getDomainIterator() {
        return null;
    }

    public Iterator<DomainInfo> getDomains(String searchString) {
        return null;
    }

    public Iterator<UserIdentity> getUsers() {
        return null;
    }

    public Iterator<DomainInfo> getUsers(String searchString) {
        return null;
    }

    public Iterator<UserIdentity> getGroups() {
        return null;
    }

    public Iterator<DomainInfo> getGroups(String searchString) {
        return null;
    }

    /**
     * Builds a readable message for the thread's last Win32 error.
     */
    static String getLastError() {
        // Read first, before any other native call can overwrite the thread's last error.
        int rc = Kernel32.INSTANCE.GetLastError();
        PointerByReference pref = new PointerByReference();
        // ALLOCATE_BUFFER makes FormatMessage allocate the message buffer and write its pointer
        // into pref. A return of 0 means it failed, and the new error code is thrown as
        // LastErrorException.
        if (0 == Kernel32.INSTANCE.FormatMessage(WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER
                | WinBase.FORMAT_MESSAGE_FROM_SYSTEM | WinBase.FORMAT_MESSAGE_IGNORE_INSERTS,
                null, rc, 0, pref, 0, null)) {
            throw new LastErrorException(Kernel32.INSTANCE.GetLastError());
        }
        // The message is read as a wide (UTF-16) string. The buffer is then released with
        // LocalFree, because FormatMessage allocated it.
        String msg = pref.getValue().getWideString(0);
        Kernel32.INSTANCE.LocalFree(pref.getValue());
        // Trailing whitespace, such as the line break that system messages end with, is removed.
        return msg.trim();
    }
}
