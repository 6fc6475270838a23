// Stand-in for the outside Kerberos library: refuses (GSSException) unless the setting
// wgserver.kerberos.enabled is on; then accepts the token with the JDK's GSS-API, using the
// service credentials that the JVM's Kerberos configuration provides for HTTP@<host>.
package com.elverel.kerberos;

import com.tableau.core.config.IAppConfig;

import java.util.Base64;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.springframework.stereotype.Component;

@Component
public class JdkKerberosContext implements IKerberosContext
{
    private final IAppConfig m_app;

    public JdkKerberosContext(IAppConfig app)
    {
        m_app = app;
    }

    @Override
    public SecurityContext acceptSecurityContext(String targetFqdn, String base64Token) throws GSSException
    {
        if (!m_app.getBool("wgserver.kerberos.enabled"))
        {
            throw new GSSException(GSSException.UNAVAILABLE, 0, "Kerberos is not configured");
        }
        GSSManager manager = GSSManager.getInstance();
        GSSName service = manager.createName("HTTP@" + targetFqdn, GSSName.NT_HOSTBASED_SERVICE);
        GSSContext context = manager.createContext(
            manager.createCredential(service, GSSCredential.INDEFINITE_LIFETIME, (Oid) null, GSSCredential.ACCEPT_ONLY));
        byte[] input = Base64.getDecoder().decode(base64Token);
        byte[] output = context.acceptSecContext(input, 0, input.length);
        boolean established = context.isEstablished();
        String clientName = established ? context.getSrcName().toString() : null;
        String outputToken = output == null ? null : Base64.getEncoder().encodeToString(output);
        return new SecurityContext()
        {
            public boolean isEstablished()
            {
                return established;
            }

            public String getClientName()
            {
                return clientName;
            }

            public String getOutputToken()
            {
                return outputToken;
            }
        };
    }
}
