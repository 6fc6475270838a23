// Stand-in for the outside Kerberos library: accepts a client's GSS-API token for this host.
package com.elverel.kerberos;

import java.security.PrivilegedActionException;

import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

public interface IKerberosContext
{
    SecurityContext acceptSecurityContext(String targetFqdn, String base64Token)
        throws PrivilegedActionException, GSSException, LoginException;
}
