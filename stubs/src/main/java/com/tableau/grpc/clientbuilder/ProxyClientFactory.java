// Stand-in for the outside gRPC client builder: instead of a remote proxy it hands out the
// in-process identity service, one shared instance.
package com.tableau.grpc.clientbuilder;

import com.tableau.authn.v1.IAuthnService;
import com.tableau.authn.v1.InMemoryAuthnService;

import org.springframework.stereotype.Component;

@Component
public class ProxyClientFactory
{
    private final IAuthnService m_authnService = new InMemoryAuthnService();

    public <T> T createClient(Class<T> serviceInterface)
    {
        if (serviceInterface != IAuthnService.class)
        {
            throw new IllegalArgumentException("No client for " + serviceInterface.getName());
        }
        return serviceInterface.cast(m_authnService);
    }
}
