package com.elverel.domain.user.service;

import com.tableau.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;
import com.elverel.crypto.secrets.IProtectedSecretUpgrader;
import com.elverel.crypto.secrets.ISecretProtector;
import com.elverel.crypto.secrets.ProtectionAlgorithm;
import com.elverel.crypto.secrets.ProtectionStatus;
import com.elverel.crypto.secrets.SecretProtectorFactory;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.IEncryptionService;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.entity.SystemUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is a component that provides methods operating on domain User entity passwords and password storage.
 * 
 * We use the feature flag UpgradeLocalAuthPasswordProtection in this class to control whether or not
 * we use PBKDF2 for storage and validation of system user passwords, or if we continue to use the
 * older SHA1 based algorithm. When the feature flag is set we use PBKDF2 for password storage and
 * validation, and when it is unset we use the older protection algorithm. The same flag also enables
 * upgrading of existing stored passwords.
 */
@Component
public class SystemUserPasswordHelper {

    private static final int DEFAULT_UPGRADE_BATCH_SIZE = 1000;

    private final IAppConfig m_app;
    private final IEncryptionService m_encryptionService;
    private final ISystemUserDao m_systemUserDao;
    private final SecretProtectorFactory m_secretProtectorFactory;

    private final Logger m_logger = LoggerFactory.getLogger(SystemUserPasswordHelper.class);

    private int m_upgradeBatchSize = DEFAULT_UPGRADE_BATCH_SIZE;

    @Autowired
    public SystemUserPasswordHelper(IAppConfig app, IEncryptionService encryptionService,
            ISystemUserDao systemUserDao, SecretProtectorFactory protectorFactory) {
        super();
        m_app = app;
        m_encryptionService = encryptionService;
        m_systemUserDao = systemUserDao;
        m_secretProtectorFactory = protectorFactory;
    }

    /**
     * Updates the given user with the given password, if the given password
     * is different than the one stored the given user.
     * 
     * @return true if the given user was updated
     */
    public boolean updatePassword(String plaintextPassword, SystemUser systemUser) {
        boolean same = validatePassword(plaintextPassword, systemUser);
        if (!same) {
            // this password is different than the current one
            ISecretProtector protector = m_secretProtectorFactory.getInstance();
            String newProtectedPassword = protector.protect(plaintextPassword);
            systemUser.setProtectedPassword(newProtectedPassword);
            systemUser.setProtectedPasswordBadFormat(false);
        }
        return !same;
    }

    /**
     * Compares whether the given plain text password matches the stored password on
     * the given user.
     */
    public boolean validatePassword(String plaintextPassword, SystemUser systemUser) {
        ISecretProtector protector = m_secretProtectorFactory.getInstance();
        return protector.matches(plaintextPassword, systemUser.getProtectedPassword());
    }

    /**
     * Upgrades the password protection for as many stored user passwords is possible,
     * given the stored formats (that are marked upgradable via the password provider)
     * and the current configurations.
     * 
     * @return the number of upgraded passwords
     */
    int upgradePasswordProtection(int maxRecords) {
        if (!FeatureFlags.isFeatureFlagSet(m_app, "UpgradeLocalAuthPasswordProtection")) {
            return 0;
        }
        Optional<IProtectedSecretUpgrader> upgrader = m_secretProtectorFactory.getUpgrader();
        if (!upgrader.isPresent()) {
            return 0;
        }

        // get list of already stored client data types that we can upgrade into the
        // current protection format.
        Set<ProtectionAlgorithm> upgradableAlgorithms = upgrader.get().getUpgradableAlgorithms();
        List<String> algorithmPrefixes = new ArrayList<>();
        for (ProtectionAlgorithm alg : upgradableAlgorithms) {
            algorithmPrefixes.add(alg.getIdentifier());
        }

        // now page through all user records, identifying and upgrading password data
        // appropriately.
        int count = 0;
        SystemUserId maxIdSeen = SystemUserId.MINUS_ONE;
        boolean done = false;
        while (!done) {
            int remaining = maxRecords - count;
            int batchsize = Math.min(remaining, m_upgradeBatchSize);

            if (batchsize > 0) {
                // ids will be returned in monotonically increasing order, so we don't need to
                // page through results, instead we just get the first batch, process those, and
                // then use the last id from that batch as the basis for fetching the next batch.
                List<SystemUserId> systemUserIds = m_systemUserDao
                        .pageSystemUsersByProtectedPasswordPrefix(maxIdSeen, batchsize, algorithmPrefixes);
                int num = systemUserIds.size();
                if (m_logger.isDebugEnabled()) {
                    String msg = String.format("found %d systemUser records with upgradable protected passwords", num);
                    m_logger.debug(msg);
                }

                if (num < batchsize) {
                    // if fewer returned than we asked for, we're done.
                    // NOTE: this doesn't cover the edge condition where the total is exactly
                    // equal to the batch size, but we just live with the fact that we might
                    // make one more unnecessary (but harmless) search for password records.
                    done = true;
                }

                for (SystemUserId id : systemUserIds) {
                    maxIdSeen = id;

                    // potentially perform a password protection upgrade on every returned system user
                    Optional<String> existingProtectedPassword = m_systemUserDao.getProtectedPassword(id);
                    if (existingProtectedPassword.isPresent()) {
                        boolean updated = upgradePassword(upgrader.get(), id, existingProtectedPassword.get());
                        if (updated) {
                            count++;
                        }
                    }
                }
            } else {
                // if no remaining records, we're done!
                done = true;
            }
        }
        return count;
    }

    /**
     * Helper method for upgrading a single system user's stored password value.
     */
    private boolean upgradePassword(IProtectedSecretUpgrader upgrader, SystemUserId systemUserId, String existing) {
        boolean wasUpgraded = false;
        ProtectionStatus status = upgrader.getStatus(existing);
        if (ProtectionStatus.UPGRADABLE.equals(status)) {
            String upgradedPassword = upgrader.upgrade(existing);
            if (upgradedPassword != null) {
                if (updateProtectedPassword(systemUserId, existing, upgradedPassword)) {
                    wasUpgraded = true;
                    m_logger.info("upgraded password protection for userId: " + systemUserId);
                } else {
                    if (m_logger.isDebugEnabled()) {
                        String msg = String.format("protectedPassword not successfully updated for userId %s. "
                                + "Perhaps it was updated by something else in between retrieval and update", 
                                systemUserId);
                        m_logger.debug(msg);
                    }
                }
            } else {
                m_logger.warn(String.format("protectedPassword for userId %s was found to be upgradable but the "
                        + "upgraded value wasn't successfully calculated. This shouldn't happen.", 
                        systemUserId));
            }
        } else if (ProtectionStatus.INVALID.equals(status)) {
            // mark as bad format and don't try to do anything else
            if (markInvalid(systemUserId, existing)) {
                m_logger.warn("found invalid protected password format for userId: " + systemUserId
                        + ". Marked as invalid to avoid repeated attempts to upgrade it.");
            }
        } else if (ProtectionStatus.NOT_UPGRADABLE.equals(status)) {
            if (markInvalid(systemUserId, existing)) {
                m_logger.info("found not upgradable protected password format for userId: " + systemUserId
                        + ". Marked as invalid to avoid repeated attempts to upgrade it.");
            }
        } else if (ProtectionStatus.CURRENT.equals(status)) {
            if (m_logger.isDebugEnabled()) {
                String msg = String.format("protectedPassword already in current format for userId %s. "
                        + "Perhaps it was updated by something else in between retrieval and update", 
                        systemUserId);
                m_logger.debug(msg);
            }
        }
        return wasUpgraded;
    }

    /**
     * marks a password record as invalid by storing it in the database.
     * 
     * This method runs in a transaction.
     */
    @Transactional(rollbackFor=Exception.class)
    private boolean markInvalid(SystemUserId id, String existing) {
        return m_systemUserDao.markInvalidProtectedPasswordFormat(id,  existing);
    }

    /**
     * Updates the protected password value for a single system user.
     * 
     * This method runs in a transaction.
     */
    @Transactional(rollbackFor=Exception.class)
    private boolean updateProtectedPassword(SystemUserId id, String existing, String upgraded) {
        return m_systemUserDao.updateProtectedPassword(id,  upgraded, existing);
    }

    /**
     * This bean provider controls how the factory is setup for protecting passwords.
     * 
     * It uses the PBKDF2 protection scheme only when the UpgradeLocalAuthPasswordProtection flag is set.
     */
    @Configuration
    public static class SecretProtectorFactoryBeanProvider {

        @Bean
        @Autowired
        public SecretProtectorFactory getSecretProtectorFactory(IAppConfig app) {
            ProtectionAlgorithm currentPasswordProtectionAlgorithm;
            if (FeatureFlags.isFeatureFlagSet(app, "UpgradeLocalAuthPasswordProtection")) {
                currentPasswordProtectionAlgorithm = ProtectionAlgorithm.TABLEAU_PBKDF2;
            } else {
                currentPasswordProtectionAlgorithm = ProtectionAlgorithm.TABLEAU_SHA1;
            }
            return new SecretProtectorFactory(currentPasswordProtectionAlgorithm);
        }
    }

}
