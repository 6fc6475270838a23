/*
 * Domain exception for a feature that is switched off. Most constructors pass their arguments
 * straight to the superclass, while the String form uses the common feature-not-enabled code with
 * the feature as message. Whichever constructor was used, the status info always carries the same
 * fixed code, a configuration source and an unavailable status.
 */
package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;

public class FeatureNotEnabledException extends DomainException
{
    public FeatureNotEnabledException(IErrorCode errorCode)
    {
        super(errorCode);
    }

    public FeatureNotEnabledException(IErrorCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public FeatureNotEnabledException(String feature)
    {
        super(CommonErrorCode.FEATURE_NOT_ENABLED, feature);
    }

    public FeatureNotEnabledException(IErrorCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public FeatureNotEnabledException(IErrorCode errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }

    @Override
    public ServerStatusInfo getServerStatusInfo()
    {
        // A new object is built on each call from constants only, so no constructor argument
        // changes the code, source or status reported here.
        return new ServerStatusInfo(new TableauErrorCode(210087022), TableauErrorSource.Configuration,
            TableauStatusCode.UNAVAILABLE);
    }
}
