package com.elverel.domain.notifications.fedramp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Gives the DKIM key that the key management service keeps for the sender: the key file named by the KMS tag
 * in the certificate directory.
 */
public class KmsHelper {
    private final String m_certFileDir;
    private final String m_kmsTag;

    public KmsHelper(String host, String certFileDir, String certMonitoringDir, String kmsRole, String kmsCluster,
            String kmsCustomerId, String kmsTag) {
        m_certFileDir = certFileDir;
        m_kmsTag = kmsTag;
    }

    public String getKmsDkimKey() {
        try {
            return Files.readString(Path.of(m_certFileDir, m_kmsTag)).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
