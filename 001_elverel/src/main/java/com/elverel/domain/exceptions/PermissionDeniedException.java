package com.elverel.domain.exceptions;

import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;

public class PermissionDeniedException extends DomainException
{
    /**
     * Sets no error code or message of its own and passes nothing to the superclass.
     */
    public PermissionDeniedException()
    {

    }

    public PermissionDeniedException(IErrorCode errorCode)
    {
        super(errorCode);
    }

    public PermissionDeniedException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public PermissionDeniedException(IErrorCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public PermissionDeniedException(IErrorCode errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    /**
     * Overrides the default behavior whereby the error source for a permission denied exception is Client. This
     * method can be invoked to change the error source.
     *
     * @param tableauErrorSource The error source to use when building out {@link ServerStatusInfo}
     * @return Returns this instance.
     */
    public PermissionDeniedException withTableauErrorSource(TableauErrorSource tableauErrorSource)
    {
        // Mutates this instance and returns it for chaining, so call it before the exception is
        // thrown. A null source is stored as given.
        m_tableauErrorSource = tableauErrorSource;
        return this;
    }

    @Override
    public ServerStatusInfo getServerStatusInfo()
    {
        // The status code is fixed at PERMISSION_DENIED; only the source varies, and it defaults
        // to Client.
        return new ServerStatusInfo(new TableauErrorCode(-1960417008),
            m_tableauErrorSource,
            TableauStatusCode.PERMISSION_DENIED);
    }

    /**
     * Not final, because withTableauErrorSource can replace it after construction.
     */
    private TableauErrorSource m_tableauErrorSource = TableauErrorSource.Client;
}
