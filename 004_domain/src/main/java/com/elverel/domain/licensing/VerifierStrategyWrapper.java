package com.elverel.domain.licensing;

import com.google.common.base.Preconditions;
import com.elverel.license.dll.Criteria;
import com.elverel.license.dll.LicenseInfoList;
import com.elverel.license.dll.LicenseInfoPtr;
import com.elverel.license.dll.VerifierStrategyPtr;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around Verifier Strategies
 */
final class VerifierStrategyWrapper {

    private final Logger m_logger = LoggerFactory.getLogger(VerifierStrategyWrapper.class);

    private final VerifierStrategyPtr m_nativePtr;

    VerifierStrategyWrapper(VerifierStrategyPtr nativePtr) {
        m_nativePtr = nativePtr;
    }

    /**
     * May return null. lookupAllServerOrAppTS rejects a null pointer.
     */
    @CheckForNull
    public VerifierStrategyPtr getNativePtr() {
        return m_nativePtr;
    }

    /**
     * Retrieves all license info nodes matching the specified criteria.
     *
     * @param capacityCriteria The criteria to filter the info nodes by
     *
     * @return A list of all the instances of {@link ILicenseInfo} matching the criteria
     */
    @CheckForNull
    public List<ILicenseInfo> lookupAllServerOrAppTS(final Criteria capacityCriteria) {
        // Fails fast with NullPointerException whose message names m_nativePtr.
        Preconditions.checkNotNull(m_nativePtr, "m_nativePtr");

        LicenseInfoList nativeLicenseInfoList = null;

        // Any exception from the native lookup is logged and ends as a null return, so callers see
        // a failure the same way as a null list.
        try {
            nativeLicenseInfoList = m_nativePtr.LookupAllServerOrAppTS(capacityCriteria);
        } catch (Exception e) {
            m_logger.error("error", e);
        }

        if (nativeLicenseInfoList == null) {
            return null;
        }

        // Presized to the native list, and the output keeps the native order.
        List<ILicenseInfo> javaLicenseInfoList = new ArrayList<>(nativeLicenseInfoList.size());

        for (int i = 0; i < nativeLicenseInfoList.size(); i++) {
            // Each native element is wrapped in a LicenseInfoPtr and then a LicenseInfo.
            LicenseInfoPtr nativeLicenseInfo = new LicenseInfoPtr(nativeLicenseInfoList.get(i));
            javaLicenseInfoList.add(new LicenseInfo(nativeLicenseInfo));
        }

        return javaLicenseInfoList;
    }
}
