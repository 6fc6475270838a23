/*
 * Gives read access to one connected-app secret: its id, value and creation time.
 */
package com.elverel.domain.user.connectedapps;

import java.util.Date;

public interface IConnectedAppSecret
{
    String getId();
    String getValue();
    Date getCreatedAt();
}
