/*
 * Records a site id and the integer values of the result codes from a site membership change,
 * converting each enum code once at construction.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IUpdateSiteMembershipOperationResult;
import com.elverel.domain.user.UserActionResultCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A data object to store result of changing site membership of a user.
 */
public class UpdateSiteMembershipOperationResult implements IUpdateSiteMembershipOperationResult {
    private List<Integer> m_resultCodes;
    private final int m_siteId;

    /**
     * A null code set throws NullPointerException; an empty one yields an empty list.
     */
    public UpdateSiteMembershipOperationResult(int siteId, Set<UserActionResultCode> resultCodes) {
        m_siteId = siteId;
        m_resultCodes = new ArrayList<Integer>();
        for (UserActionResultCode code : resultCodes)
            m_resultCodes.add(code.value);
    }

    public int getSiteId() {
        return m_siteId;
    }

    /**
     * Callers receive the stored list itself.
     */
    public List<Integer> getResultCodes() {
        return m_resultCodes;
    }

}
