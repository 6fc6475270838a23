/*
 * Asks for authorization to run for an authenticated user and deployment, given a boxed VizQL
 * total and a DTO, and returns an AuthorizeToRunResult.
 */
package com.elverel.domain.licensing.client;

import com.elverel.domain.licensing.AuthorizationToRunDTO;
import com.elverel.domain.licensing.AuthorizeToRunResult;
import com.elverel.domain.user.IAuthenticatedUser;

public interface ILicensingClientLblm {
    AuthorizeToRunResult requestAuthorizationToRun(IAuthenticatedUser authenticatedUser,
                                                   String deploymentId,
                                                   Integer totalVizQL,
                                                   AuthorizationToRunDTO authorizationToRunDto);
}
