/*
 * Records each SAML assertion ID per identity provider with its expiration, so a later lookup can
 * tell that an assertion was already seen. Each creation persists the entry and may then purge
 * expired entries. The purge runs at most once per randomized interval for each instance, and
 * tryLock lets one thread purge while others skip it. The transactional
 * createSAMLAssertionMetadata delegates to a static body method that the around closure also
 * calls.
 */
package com.elverel.domain.user.service;

import com.google.common.base.Ticker;
import com.elverel.domain.user.auth.ISAMLAssertionMetadataService;
import com.elverel.domain.user.dao.ISAMLAssertionMetadataDao;
import com.elverel.domain.user.entity.SAMLAssertionMetadata;

import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SAMLAssertionMetadataService implements ISAMLAssertionMetadataService
{
    private static final int MINIMUM_DELETE_FREQUENCY_MINUTES = 15;
    private static final int DELETE_FREQUENCY_JITTER_WIDTH_MINUTES = 45;

    private final Logger m_logger = LoggerFactory.getLogger(SAMLAssertionMetadataService.class);
    private final ISAMLAssertionMetadataDao m_samlAssertionMetadataDao;
    /**
     * Held only during a purge; tryLock means no thread ever waits for it.
     */
    private final Lock m_refreshLock = new ReentrantLock();
    private final Ticker m_ticker = Ticker.systemTicker();
    /**
     * Chosen once per instance, between 15 and 59 whole minutes.
     */
    private final long m_effectiveDeleteFrequencyNanos;
    /**
     * Starts at construction time, so the first purge happens only after one full interval. It is
     * volatile so threads read the latest value without taking the lock.
     */
    private volatile long m_lastAssertionsDeletionAttemptNanos = m_ticker.read();

    @Autowired
    public SAMLAssertionMetadataService(ISAMLAssertionMetadataDao samlAssertionMetadataDao)
    {
        m_samlAssertionMetadataDao = samlAssertionMetadataDao;
        m_effectiveDeleteFrequencyNanos = generateFrequencyInNanos();
    }

    public boolean doesSAMLAssertionMetadataEntryExist(String assertionId, String idpEntityId)
    {
        SAMLAssertionMetadata assertionMetadata =
                m_samlAssertionMetadataDao.findByAssertionIdAndIdpEntityId(assertionId, idpEntityId);
        // A null from the DAO means there is no entry for this assertion and IdP pair.
        return assertionMetadata != null;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void createSAMLAssertionMetadata(String assertionId, String idpEntityId, Date expiration)
    {
        createSAMLAssertionMetadata_aroundBody0(this, assertionId, idpEntityId, expiration);
    }

    // Body of createSAMLAssertionMetadata, also invoked by the transaction around-closure.
    static final void createSAMLAssertionMetadata_aroundBody0(SAMLAssertionMetadataService service, String assertionId,
            String idpEntityId, Date expiration)
    {
        SAMLAssertionMetadata assertionMetadata = new SAMLAssertionMetadata();
        assertionMetadata.setSamlAssertionId(assertionId);
        assertionMetadata.setIdpEntityId(idpEntityId);
        assertionMetadata.setExpiresAt(expiration);
        service.m_samlAssertionMetadataDao.persist(assertionMetadata);
        // The purge runs after the persist, within the same call.
        service.deleteExpiredSAMLAssertionMetadataEntries();
    }

    private void deleteExpiredSAMLAssertionMetadataEntries()
    {
        try
        {
            long nowNanos = m_ticker.read();

            // Ticker readings are compared only as differences. The interval test comes first, so
            // tryLock is tried only when a purge is due, and the unlock in finally runs only once
            // the lock was taken.
            if (nowNanos - m_lastAssertionsDeletionAttemptNanos > m_effectiveDeleteFrequencyNanos
                    && m_refreshLock.tryLock())
            {
                try
                {
                    m_samlAssertionMetadataDao.deleteExpiredSAMLAssertionMetadataEntries();
                    m_logger.debug("Deleting expired SAML assertion metadata");

                    // Updated only after the DAO delete returns. If the delete throws, the time
                    // stays unchanged and the next creation tries again.
                    m_lastAssertionsDeletionAttemptNanos = m_ticker.read();
                }
                finally
                {
                    m_refreshLock.unlock();
                }
            }
        }
        catch (Exception e)
        {
            // Purge errors are logged and not propagated, so they never reach the caller of
            // createSAMLAssertionMetadata.
            m_logger.debug("Could not delete expired SAML assertions metadata");
        }
    }

    /**
     * Clean-up shall be conducted at most once every 15 - 60 minutes.
     * @return the delete frequency in nanoseconds
     */
    private long generateFrequencyInNanos()
    {
        SecureRandom random = new SecureRandom();
        // nextFloat lies in [0,1) and the cast truncates, so the jitter is 0 to 44. For example,
        // 0.5 gives 22.5, truncated to 22, for an interval of 37 minutes.
        long effectiveDeleteFrequencyMinutes =
                SAMLAssertionMetadataService.MINIMUM_DELETE_FREQUENCY_MINUTES + (long) (
                        random.nextFloat() * DELETE_FREQUENCY_JITTER_WIDTH_MINUTES);
        return TimeUnit.MINUTES.toNanos(effectiveDeleteFrequencyMinutes);
    }
}
