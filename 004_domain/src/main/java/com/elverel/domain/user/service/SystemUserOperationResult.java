/*
 * Pairs a system user with the integer values of the result codes an operation produced,
 * converting each enum code once in the constructor.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserOperationResult;
import com.elverel.domain.user.UserActionResultCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A data object to store the result of an operation on a system user.
 */
public class SystemUserOperationResult implements ISystemUserOperationResult {
    private ISystemUser m_systemUser;
    private List<Integer> m_resultCodes;

    /**
     * A null code set throws NullPointerException here; an empty one leaves an empty list.
     */
    public SystemUserOperationResult(ISystemUser systemUser, Set<UserActionResultCode> resultCodes) {
        m_resultCodes = new ArrayList<>();
        m_systemUser = systemUser;
        for (UserActionResultCode code : resultCodes)
            m_resultCodes.add(code.value);
    }

    public ISystemUser getSystemUser() {
        return m_systemUser;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Integer> getResultCodes() {
        return m_resultCodes;
    }
}
