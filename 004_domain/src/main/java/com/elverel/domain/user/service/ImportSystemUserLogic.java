/*
 * Imports one system user by looking it up and then creating or updating it. importUser asks
 * InternalUserActions for an existing match and branches on null. The create path makes the user,
 * adds an identity record when legacy identity matching is disabled, and promotes the user to
 * system admin when requested. The update path runs the guest check and then hands the data to
 * InternalUserActions. Each step that happens adds a code to the caller's EnumSet, so after the
 * call the caller can see what was done.
 */
package com.elverel.domain.user.service;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.SystemUserIdentity;
import com.elverel.domain.user.service.impl.UserActionParams;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ImportSystemUserLogic {

    private final Logger m_logger = LoggerFactory.getLogger(ImportSystemUserLogic.class);
    private final IAppConfig m_appConfig;
    private final IUserIdentityConfiguration m_userIdentityConfiguration;
    private final InternalUserActions m_internalUserActions;
    private final UserActionPermissionHelper m_permissionHelper;

    @Autowired
    public ImportSystemUserLogic(IAppConfig appConfig,
                                 IUserIdentityConfiguration userIdentityConfiguration,
                                 InternalUserActions internalUserActions,
                                 UserActionPermissionHelper permissionHelper
    ) throws Exception {
        m_appConfig = appConfig;
        m_userIdentityConfiguration = userIdentityConfiguration;
        m_internalUserActions = internalUserActions;
        m_permissionHelper = permissionHelper;
    }


    /**
     * A null result means no match. importUser relies on that to choose creation over update.
     */
    SystemUser findSystemUser(IAuthenticatedUser actor, UserActionParams userData) {
        return m_internalUserActions.findSystemUser(actor, userData);
    }

    /**
     * Execute in transaction so that progress done before exception is propagated
     * will be rolled back as one unit.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
    SystemUser importUser(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser actor, UserActionParams userActionParams,
                          EnumSet<UserActionResultCode> actionResults) {
        // A null lookup leads to the create path. A found user is passed on, so the update path
        // works on that same entity.
        SystemUser u = findSystemUser(actor, userActionParams);
        if (u == null) {
            return onNotExistingUser(pendingItemsTracker, actor, userActionParams, actionResults);
        } else {
            return onExistingSystemUser(pendingItemsTracker, actor, userActionParams, u, actionResults);
        }
    }

    /**
     * Execute in transaction so that progress done before exception is propagated
     * will be rolled back as one unit.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
    public SystemUser onNotExistingUser(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser actor,
                                        UserActionParams newUsersData, EnumSet<UserActionResultCode> actionResults) {
        // The guard skips the string concatenation when debug logging is off.
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("System User to be created: " + newUsersData.getQualifiedName());
        }

        // The user must exist first, because the identity and admin steps below both take this
        // entity.
        SystemUser systemUserEntity = m_internalUserActions.createSystemUserWithDomain(pendingItemsTracker, actor,
            newUsersData.getDomainName(), newUsersData.getUserName(), newUsersData.getDisplayName(),
            newUsersData.getEmail(), newUsersData.getExternalId(), newUsersData.getPassword());
        // actionResults belongs to the caller and collects codes across steps. Being an EnumSet,
        // adding a code that is already present changes nothing.
        actionResults.add(UserActionResultCode.SYSTEM_USER_CREATED);

        // Without legacy identity matching, the new system user needs its own identity record.
        if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
            SystemUserIdentity systemUserIdentity = m_internalUserActions
                    .createSystemUserIdentity(pendingItemsTracker, actor, systemUserEntity,
                            newUsersData.getIdentityUuid());
            m_logger.info("Registered identity={} for systemUserId={}", systemUserIdentity.getId(),
                    systemUserEntity.getSystemUserId());
            actionResults.add(UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED);
        }

        // Boolean.TRUE.equals treats a null flag as false, so a missing value skips promotion
        // instead of failing on unboxing.
        if (Boolean.TRUE.equals(newUsersData.isSystemAdmin())) {
            m_internalUserActions.promoteUserToSystemAdmin(pendingItemsTracker, actor, systemUserEntity);
            actionResults.add(UserActionResultCode.ADMIN_STATUS_GIVEN);
        }
        return systemUserEntity;
    }

    /**
     * Execute in transaction so that progress done before exception is propagated
     * will be rolled back as one unit.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
    public SystemUser onExistingSystemUser(IPendingItemsTracker pendingItemsTracker,
                                           IAuthenticatedUser authenticatedUser, UserActionParams updateUsersData,
                                           SystemUser systemUser, EnumSet<UserActionResultCode> actionResults) {
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("System User to be updated: " + updateUsersData.getQualifiedName());
        }

        // This check runs before any update, so the update is reached only once it has returned.
        m_permissionHelper.verifyTargetUserIsNotGuest(systemUser);

        // The caller's result set is passed along, and this method adds no codes of its own.
        m_internalUserActions.updateSystemUser(pendingItemsTracker, authenticatedUser, updateUsersData, systemUser,
            actionResults);
        // The same instance the caller supplied is returned, not a reloaded copy.
        return systemUser;
    }

}
