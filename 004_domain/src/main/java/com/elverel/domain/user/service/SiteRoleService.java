/*
 * Tells a system administrator which site role system administrators get under the current server
 * license. The role is creator when any creator capacity is licensed, and otherwise explorer with
 * publishing rights.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.licensing.IServerLicenseService;
import com.elverel.domain.licensing.LicensingRoleType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISiteRoleService;
import com.elverel.domain.user.SiteRole;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SiteRoleService implements ISiteRoleService
{

    @Autowired
    public SiteRoleService(IServerLicenseService serverLicenseService) {
        m_serverLicenseService = serverLicenseService;
    }

    @Override
    public SiteRole getSystemAdminSiteRole(IAuthenticatedUser authUser) {

        // Callers that are not system administrators get a PermissionDeniedException before the
        // license is consulted.
        if (!authUser.isSystemAdmin()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Only a system administrator can check what the site role of a system admin is.");
        }

        // Any positive creator capacity, such as 1, selects CREATOR; zero or less falls back to
        // EXPLORER_CAN_PUBLISH.
        if (m_serverLicenseService.getCapacity(LicensingRoleType.CREATOR) > 0) {
            return SiteRole.CREATOR;
        } else {
            return SiteRole.EXPLORER_CAN_PUBLISH;
        }
    }

    final private IServerLicenseService m_serverLicenseService;
}
