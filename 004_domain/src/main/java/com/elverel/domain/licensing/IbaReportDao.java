/*
 * Stores and looks up identity based activation report entities through the shared JPA base DAO.
 * findByKey logs its four key parts, then runs a read-only positional query that must match all
 * four. persist hands a new report to the entity manager inside a transaction.
 */
package com.elverel.domain.licensing;

import com.elverel.core.basedao.BaseDaoJpa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Data Access Object for the Identity Based Activation (IBA) Report.
 */
@Repository
public class IbaReportDao extends BaseDaoJpa<IdentityBasedActivationReport> {
    protected Logger m_logger = LoggerFactory.getLogger(IbaReportDao.class);

    /**
     * Passing the entity class tells the base DAO which type its queries and persists work on.
     */
    protected IbaReportDao(){
        super(IdentityBasedActivationReport.class);
    }

    /**
     * @return IdentityBasedActivationReport - fetched by the derived business key
     * or null if cannot find the record
     */
    @Transactional(readOnly=true, noRollbackFor=Exception.class)
    public IdentityBasedActivationReport findByKey(String ibaUserId, String deviceFingerprint, String productType, String siteLuid) {

        m_logger.info("ibaUserId = " + ibaUserId);
        m_logger.info("deviceFingerprint = " + deviceFingerprint);
        m_logger.info("productType = " + productType);
        m_logger.info("siteLuid = " + siteLuid);

        // Array elements bind to ?1 through ?4 by position, so their order must match the
        // placeholders.
        return this.queryForSingleResult(
            " SELECT r FROM IdentityBasedActivationReport r " +
            " WHERE  r.ibaUserId = ?1 AND r.deviceFingerprint = ?2 AND r.productType = ?3 AND r.siteLuid = ?4",
             new Object[] {ibaUserId, deviceFingerprint, productType, siteLuid});
    }

    @Override
    @Transactional
    public void persist(IdentityBasedActivationReport ibaReport){
        // The report becomes managed here; JPA writes the insert at flush or when the transaction
        // commits.
        m_entityManager.persist(ibaReport);
    }
}
