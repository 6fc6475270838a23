/*
 * Declares how connected apps and their secrets are managed, with the acting user passed to every
 * call. Apps are found by client id, and secrets by client id plus secret id.
 */
package com.elverel.domain.user.connectedapps;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.connectedapps.exceptions.ConnectedAppNotFoundException;

import java.util.List;

public interface IConnectedAppsService
{
    public List<IConnectedApp> getConnectedAppsBySite(IAuthenticatedUser user);
    /**
     * Throws ConnectedAppNotFoundException when no app matches the client id.
     */
    public IConnectedApp getConnectedApp(IAuthenticatedUser user, String clientId)
            throws ConnectedAppNotFoundException;
    /**
     * Creation takes no client id, so callers get the new app's client id from the returned
     * object.
     */
    public IConnectedApp createConnectedApp(IAuthenticatedUser user, String name, String projectId,
                                            Boolean enabled, Boolean unrestrictedEmbedding, String domainSafelist);
    public IConnectedApp updateConnectedApp(IAuthenticatedUser user, String clientId, String name, String projectId,
                                            Boolean enabled, Boolean unrestrictedEmbedding, String domainSafelist)
            throws ConnectedAppNotFoundException;
    /**
     * This and the secret methods declare a plain Exception, so callers must catch or rethrow it.
     */
    public void deleteConnectedApp(IAuthenticatedUser user, String clientId) throws Exception;
    public IConnectedAppSecret getSecretByClientIdAndSecretId(IAuthenticatedUser user, String clientId, String secretId) throws Exception;
    public IConnectedAppSecret createSecret(IAuthenticatedUser user, String clientId) throws Exception;
    public void deleteConnectedAppSecret(IAuthenticatedUser user, String clientId, String secretId) throws Exception;

    String getEffectiveDomainSafelist(IAuthenticatedUser user, String clientId);
}
