/*
 * Gives read access to one connected app: its client id, site, project, enabled flag, secrets and
 * embedding settings.
 */
package com.elverel.domain.user.connectedapps;

import java.util.Date;
import java.util.List;

public interface IConnectedApp
{
    String getName();
    Boolean getEnabled();
    String getClientId();
    Integer getSiteId();
    String getProjectId();
    Date getCreatedAt();
    List<IConnectedAppSecret> getSecrets();
    String getDomainSafelist();
    Boolean getUnrestrictedEmbedding();
}
