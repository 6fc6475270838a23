/*
 * Wraps EncryptedAttributesService for symmetric attribute encryption, salted SHA-1 password
 * hashing and salt generation, passing each call straight through. Constructing the service also
 * registers a Bouncy Castle JCA provider with java.security.Security. Construction therefore fails
 * with a RuntimeException when neither the FIPS provider nor the regular provider class can be
 * loaded.
 */
package com.elverel.domain.user.service;

import com.tableau.core.config.IAppConfig;
import com.elverel.auth.SecurityUtils;
import com.elverel.core.encryption.EncryptedAttributesService;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.auth.IEncryptionService;
import com.elverel.domain.user.auth.UnencryptedAttribute;

import java.security.Provider;
import java.security.Security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * EncryptionService provides encryption and salted sha1 hashing capabilities.
 */
@Service
public class EncryptionService implements IEncryptionService {
    private final EncryptedAttributesService m_encryptedAttributesService;

    @Autowired
    public EncryptionService(EncryptedAttributesService encryptedAttributesService, IAppConfig app) {
        m_encryptedAttributesService = encryptedAttributesService;
        // Runs on every construction; Security.addProvider returns -1 and changes nothing when a
        // provider with the same name is already installed, so building the service again does not
        // stack providers.
        initBC();
    }

    /**
     * Registers a Bouncy Castle security provider, loaded by reflection, preferring BCFIPS over BC.
     */
    private static void initBC() {
        // first try to load the FIPS bouncy castle provider, and fail over to the regular bouncy castle provider
        try {
            // Loading by class name keeps both jars optional at compile time, and catching
            // Throwable lets missing classes and linkage errors alike fall through to the regular
            // provider.
            Class<?> fipsProvider = Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");
            Provider bcFipsProvider = (Provider) fipsProvider.getDeclaredConstructor().newInstance();
            Security.addProvider(bcFipsProvider);
        }
        catch (Throwable e1) {
            try {
                Class<?> clazz = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
                Provider bcProvider = (Provider) clazz.getDeclaredConstructor().newInstance();
                Security.addProvider(bcProvider);
            }
            catch (Throwable e2) {
                // Reached only when both loads fail; the attached cause is the FIPS provider's
                // failure.
                RuntimeException result = new RuntimeException("Looking for BCFIPS or BC. Both failed to load. Dependency problem?", e1);
                throw result;
            }
        }
    }

    public void reInitializeSymmetricEncryptionParameters() {
        m_encryptedAttributesService.reInitializeSymmetricEncryptionParameters();
    }

    public EncryptedAttribute symmetricEncrypt(String value) {
        return m_encryptedAttributesService.encryptAttribute(value);
    }

    public UnencryptedAttribute symmetricDecrypt(EncryptedAttribute value) {
        return m_encryptedAttributesService.decryptAttribute(value);
    }

    @Override
    public boolean verifyTableauSHA1Password(String plaintextPassword, String expectedHashedPassword, String salt) {
        // Never log the password.
        if (plaintextPassword == null || expectedHashedPassword == null) {
            // A null password or expected hash counts as a mismatch, and nothing is hashed.
            return false;
        }
        String hash = m_encryptedAttributesService.sha1Hash(plaintextPassword, salt);
        // Both strings are turned into bytes with the platform default charset and compared
        // through SecurityUtils.slowEquals rather than String.equals.
        return SecurityUtils.slowEquals(hash.getBytes(), expectedHashedPassword.getBytes());
    }

    @Override
    public String calculateTableauSHA1PasswordHash(String password, String salt) {
        // Never log the password.
        return m_encryptedAttributesService.sha1Hash(password, salt);
    }

    @Override
    public String generateSalt() {
        return m_encryptedAttributesService.generateSalt();
    }

}
