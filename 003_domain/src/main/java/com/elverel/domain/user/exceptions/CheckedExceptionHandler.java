package com.elverel.domain.user.exceptions;

import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.concurrent.Callable;

/**
 * Class to handle checked exceptions
 * 
 * This class wraps thrown checked exceptions into unchecked exceptions.
 * 
 */
public final class CheckedExceptionHandler
{
    /**
     * A private constructor, so this class only serves its static methods.
     */
    private CheckedExceptionHandler()
    {
    }

    /**
     * Executes a callable, wrapping the checked
     * QueryUserDeniedBecauseOfLimitedUserVisibilityException in an
     * InsufficientSiteRoleException. Runtime exceptions are rethrown as they
     * are, and other checked exceptions are wrapped in a
     * TableauRuntimeException.
     * 
     * @param callable The callable that executes the call.
     */
    public static <T> T wrapUserVisibilityException( Callable<T> callable )
    {
        try
        {
            // Errors that are not Exceptions, such as OutOfMemoryError, are not caught below and
            // propagate unchanged.
            return callable.call();
        }
        catch( QueryUserDeniedBecauseOfLimitedUserVisibilityException ex )
        {
            // This rethrow needs no throws clause, so InsufficientSiteRoleException must be
            // unchecked. The original is kept as the cause, but its own ServerStatusInfo is not
            // copied; only the error code is set.
            throw new InsufficientSiteRoleException( UserErrorCode.QUERY_USER_DENIED_BECAUSE_OF_LIMITED_USER_VISIBILITY, ex );
        }
        catch( RuntimeException ex )
        {
            // This catch must stay ahead of the Exception catch. Without it, unchecked exceptions
            // from the callable would be wrapped in TableauRuntimeException.
            throw ex;
        }
        catch( Exception e )
        {
            // Any other checked exception gets a fixed NeedsClassification / UNKNOWN status, with
            // the original as the cause.
            throw new TableauRuntimeException( new ServerStatusInfo( new TableauErrorCode( 2054627673 ),
                                                                     TableauErrorSource.NeedsClassification,
                                                                     TableauStatusCode.UNKNOWN ),
                                               e );
        }
    }

}
