/*
 * Bundles the user an operation acted on with its outcome codes. Each UserActionResultCode is
 * turned into its int value field at construction, so callers read plain integers.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserOperationResult;
import com.elverel.domain.user.UserActionResultCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UserOperationResult implements IUserOperationResult
{
    public UserOperationResult(final IUser user, final Set<UserActionResultCode> resultCodes)
    {
        m_user = user;
        // The list follows the set's iteration order; a null set throws a NullPointerException
        // here, and an empty set leaves the list empty.
        for (final UserActionResultCode code : resultCodes)
        {
            m_resultCodes.add(code.value);
        }
    }

    @Override
    public IUser getUser()
    {
        return m_user;
    }

    public List<Integer> getResultCodes()
    {
        // Returns the live list, not a copy, so changes made by a caller show up in this result.
        return m_resultCodes;
    }

    private IUser m_user;

    /**
     * This field is initialized before the constructor body runs, even though it is declared below
     * it, so the adds in the constructor never see null.
     */
    private List<Integer> m_resultCodes = new ArrayList<Integer>();
}
