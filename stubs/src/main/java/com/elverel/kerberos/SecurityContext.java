// Stand-in for the outside Kerberos library: the result of one GSS-API token exchange.
package com.elverel.kerberos;

public interface SecurityContext
{
    boolean isEstablished();

    String getClientName();

    String getOutputToken();
}
