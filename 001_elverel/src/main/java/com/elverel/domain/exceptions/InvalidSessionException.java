/*
 * Authentication failure for a session that is not valid. The String-only constructor fills in the
 * common invalid-session code, and the other two forward their arguments. The status info pairs a
 * fixed code with a client source and an unauthenticated status.
 */
package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;

public class InvalidSessionException extends AuthenticationException
{
    public InvalidSessionException(String userName)
    {
        super(CommonErrorCode.INVALID_SESSION, userName);
    }

    public InvalidSessionException(IErrorCode errorCode, String userName)
    {
        super(errorCode, userName);
    }

    public InvalidSessionException(Throwable cause)
    {
        super(cause);
    }

    @Override
    public ServerStatusInfo getServerStatusInfo()
    {
        // Unlike the three fixed values, the metadata is taken from getErrorMetaData on this
        // instance each time the info is built.
        return new ServerStatusInfo(new TableauErrorCode(677247607),
                                    TableauErrorSource.Client,
                                    TableauStatusCode.UNAUTHENTICATED,
                                    this.getErrorMetaData());
    }
}
