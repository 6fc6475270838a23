// Stand-in for the outside identity service client library: the calls of the remote service.
package com.tableau.authn.v1;

import com.google.protobuf.Empty;

public interface IAuthnService
{
    RegisterUserIdentityResponse registerUserIdentity(RegisterUserIdentityRequest request);

    FindUserIdentityByCredentialIdentifierResponse findUserIdentityByCredentialIdentifier(FindUserIdentityByCredentialIdentifierRequest request);

    Empty updateUserIdentity(UpdateUserIdentityRequest request);

    Empty deactivateUserIdentity(DeactivateUserIdentityRequest request);

    Empty registerIdentityStore(RegisterIdentityStoreRequest request);
}
