package com.elverel.crypto.secrets;

import com.elverel.auth.Hashes;
import com.elverel.auth.SecurityUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Protects secrets with the current algorithm and checks values of either algorithm.
 * SHA1 values are "$S1$salt$hex(sha1(salt + secret))". PBKDF2 values are
 * "$P2$salt$base64(PBKDF2WithHmacSHA256(secret, salt))". An upgrade from SHA1 to PBKDF2 wraps the
 * SHA1 digest, since the secret itself is not known: "$P2$salt$w$base64(PBKDF2(sha1 hex))".
 */
public class SecretProtectorFactory {

    private static final int ITERATIONS = 100000;

    private final ProtectionAlgorithm m_current;
    private final SecureRandom m_random = new SecureRandom();

    public SecretProtectorFactory(ProtectionAlgorithm current) {
        m_current = current;
    }

    public ISecretProtector getInstance() {
        return new ISecretProtector() {
            @Override
            public String protect(String plaintext) {
                String salt = newSalt();
                return m_current == ProtectionAlgorithm.TABLEAU_SHA1
                        ? sha1Value(salt, Hashes.hash("SHA-1", plaintext, salt))
                        : pbkdf2Value(salt, "", plaintext);
            }

            @Override
            public boolean matches(String plaintext, String protectedValue) {
                String[] p = split(protectedValue);
                if (p == null) {
                    return false;
                }
                String sha1 = Hashes.hash("SHA-1", plaintext, p[1]);
                String expected = p[0].equals("$S1$") ? sha1Value(p[1], sha1)
                        : p[2].startsWith("w$") ? pbkdf2Value(p[1], "w$", sha1) : pbkdf2Value(p[1], "", plaintext);
                return SecurityUtils.slowEquals(expected.getBytes(StandardCharsets.UTF_8),
                        protectedValue.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /**
     * Only PBKDF2 as the current algorithm has an upgrader, for SHA1 values.
     */
    public Optional<IProtectedSecretUpgrader> getUpgrader() {
        if (m_current != ProtectionAlgorithm.TABLEAU_PBKDF2) {
            return Optional.empty();
        }
        return Optional.of(new IProtectedSecretUpgrader() {
            @Override
            public Set<ProtectionAlgorithm> getUpgradableAlgorithms() {
                return EnumSet.of(ProtectionAlgorithm.TABLEAU_SHA1);
            }

            @Override
            public ProtectionStatus getStatus(String protectedValue) {
                String[] p = split(protectedValue);
                if (p == null) {
                    return ProtectionAlgorithm.of(protectedValue) == null
                            ? ProtectionStatus.NOT_UPGRADABLE : ProtectionStatus.INVALID;
                }
                return p[0].equals("$S1$") ? ProtectionStatus.UPGRADABLE : ProtectionStatus.CURRENT;
            }

            @Override
            public String upgrade(String protectedValue) {
                String[] p = split(protectedValue);
                return p == null || !p[0].equals("$S1$") ? null : pbkdf2Value(p[1], "w$", p[2]);
            }
        });
    }

    /**
     * {identifier, salt, rest} of a well-formed value, or null.
     */
    private static String[] split(String value) {
        ProtectionAlgorithm a = ProtectionAlgorithm.of(value);
        int sep = a == null ? -1 : value.indexOf('$', 4);
        if (sep < 5 || sep == value.length() - 1) {
            return null;
        }
        return new String[] {a.getIdentifier(), value.substring(4, sep), value.substring(sep + 1)};
    }

    private String newSalt() {
        byte[] salt = new byte[16];
        m_random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    private static String sha1Value(String salt, String sha1Hex) {
        return ProtectionAlgorithm.TABLEAU_SHA1.getIdentifier() + salt + "$" + sha1Hex;
    }

    private static String pbkdf2Value(String salt, String marker, String secret) {
        try {
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return ProtectionAlgorithm.TABLEAU_PBKDF2.getIdentifier() + salt + "$" + marker
                    + Base64.getEncoder().encodeToString(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
