/*
 * Records identity-based activation reports keyed by user, device fingerprint, product type and
 * site, from either a client-reported string map or an ATR issued/failed event. Both public entry
 * points look up a row through the DAO with the same four-part key. A miss persists a new entity,
 * and a hit changes date fields on the entity returned by the lookup, with no further DAO call.
 * validateAndPost rejects a null map, wraps the user and site in IbaUserSitePersistentInfo, and
 * passes both to validateAndPostInternal. Exceptions thrown during lookup or persist are logged
 * and not rethrown.
 */
package com.elverel.domain.licensing;

import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.site.ISite;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides api to store identity based activation report information in vizportal environment.
 * <p/>
 * Stores data through the IbaReportDao.
 */
@Service
public class IbaReportService implements IIbaReportService {
    protected Logger m_logger = LoggerFactory.getLogger(IbaReportService.class);
    /**
     * The only storage path for both entry points; it is set once by the constructor.
     */
    private final IbaReportDao m_ibaReportDao;

    @Autowired
    public IbaReportService(IbaReportDao ibaReportDao) {
        this.m_ibaReportDao = ibaReportDao;
    }

    /**
     * Will validate the object, then proxy it off to the service that does the actual work of validating and inserting
     * it into the DB.
     * <p/>
     * If a given client row already exists in the database, it will just update the row instead of storing everything
     *
     * @param ibaReportMap - client-reported activation info
     */
    @Override
    @Transactional
    public void validateAndPost(Map<String, String> ibaReportMap, IAuthenticatedUser user, ISite site) {
        m_logger.debug("validateAndPost() - START");

        // A null map is rejected with an exception here, whereas validateAndPostAtrEvent returns
        // quietly on null input.
        if (ibaReportMap == null) {
            m_logger.warn("validateAndPost() - Row not stored because ibaReport data is NULL.");
            throw new InvalidParameterException(
                    CommonErrorCode.UNEXPECTED_PARAMETER_VALUE,
                    "Invalid IBA Content.  See Vizportal Server Logs for specifics."
            );
        }

        // The holder's constructor dereferences user.getUser() and site, so a null user or site
        // fails at this point.
        this.validateAndPostInternal(ibaReportMap, new IbaUserSitePersistentInfo(user, site));

        m_logger.debug("validateAndPost() - END");
    }

    /**
     * Internal pathway
     */
    @Transactional
    public void validateAndPostInternal(Map<String, String> ibaReportMap, IbaUserSitePersistentInfo ibaUserSitePersistentInfo) {
        IdentityBasedActivationReport ibaReportEntity;
        // The validator keeps the map, and it is used three times: isValid, building the entity,
        // and later copying non-key fields onto an existing row.
        IbaReportClientDataValidator ibaReportClientDataValidator = new IbaReportClientDataValidator(ibaReportMap);
        if (!ibaReportClientDataValidator.isValid()) {
            m_logger.warn("Invalid IBA Content.  See Vizportal Server Logs for specifics.");
            throw new InvalidParameterException(
                    CommonErrorCode.UNEXPECTED_PARAMETER_VALUE,
                    "Invalid IBA Content.  See Vizportal Server Logs for specifics."
            );
        }
        // The entity is built from client data first, then given the server-side user and site
        // fields. The lookup below reads ibaUserId and siteLuid, so it must run after the
        // injection.
        ibaReportEntity = ibaReportClientDataValidator.instantiateIbaReportEntity();
        this.injectSiteAuthenticationInfo(ibaReportEntity, ibaUserSitePersistentInfo);

        // Only the non-personally-identifiable form of the entity is written at info level.
        m_logger.info(ibaReportEntity.toStringNonPersonallyIdentifiableInformation());

        try { // if a row already exists in the DB for this, merely update it instead of re-persisting
            IdentityBasedActivationReport existingIbaReportEntity;
            // In this key, the user id and site luid come from the authenticated session, while
            // the device fingerprint and product type come from the client map.
            existingIbaReportEntity = this.m_ibaReportDao.findByKey(
                    ibaReportEntity.getIbaUserId(),
                    ibaReportEntity.getDeviceFingerprint(),
                    ibaReportEntity.getProductType(),
                    ibaReportEntity.getSiteLuid()
            );

            if (existingIbaReportEntity != null) {
                // Only non-key fields are refreshed, so the row keeps the identity it was found
                // by.
                ibaReportClientDataValidator.populateNonKeyClientFields(existingIbaReportEntity);
                // A row created by an ATR event has no activation date, because
                // buildNewIbaReportEntity sets only an ATR date. The first client report for that
                // key therefore takes the ACTIVATE branch, and every later report only moves
                // dateLastUsed.
                if (existingIbaReportEntity.getDateActivated() == null) {
                    m_logger.debug("UPDATE - ACTIVATE");
                    existingIbaReportEntity.setDateActivated(new Date());
                } else { // implicitly already activated and in-use
                    m_logger.debug("UPDATE - IN_USE");
                    existingIbaReportEntity.setDateLastUsed(new Date());
                }
            } else {
                m_logger.debug("ADD - ACTIVATE");
                // Store in DB, thus do a **create**
                ibaReportEntity.setDateActivated(new Date());

                // Only new rows get a persist call. A new row carries the activation date and no
                // last-used date.
                m_ibaReportDao.persist(ibaReportEntity);
            }
        } catch (Exception e) {
            // Any exception is swallowed, so the caller sees a normal return. Only the cause and
            // any suppressed exceptions are logged, so an exception with neither leaves no log
            // entry.
            if (e.getCause() != null) {
                String logMessage = String.format("validateAndPost()e.getCause() = '%s'", e.getCause().getMessage());
                m_logger.warn(logMessage, e.getCause());
            }
            for (Throwable throwable : e.getSuppressed()) {
                m_logger.warn("validateAndPost() JDBCException throwable = " + throwable.getMessage());
            }
        }
    }

    /**
     * Copies five server-side fields; the user luid becomes ibaUserId, and the user's email
     * becomes serverEmail.
     */
    private void injectSiteAuthenticationInfo(
            IdentityBasedActivationReport identityBasedActivationReport,
            IbaUserSitePersistentInfo ibaUserSitePersistentInfo
    ) {
        identityBasedActivationReport.setIbaUserId(ibaUserSitePersistentInfo.getUserLuid());
        identityBasedActivationReport.setSiteLuid(ibaUserSitePersistentInfo.getSiteLuid());
        identityBasedActivationReport.setSiteId(ibaUserSitePersistentInfo.getSiteId());
        identityBasedActivationReport.setServerEmail(ibaUserSitePersistentInfo.getUserEmail());
        identityBasedActivationReport.setServerUserName(ibaUserSitePersistentInfo.getSystemUserName());
    }

    /**
     * @param ibaReportAtrRequestData - ATR event data to record.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void validateAndPostAtrEvent(IbaReportAtrRequestData ibaReportAtrRequestData) {
        // REQUIRES_NEW runs this method in its own transaction, which commits or rolls back apart
        // from any transaction the caller holds.
        m_logger.info("validateAndPostAtrEvent() - START");

        // Null input is logged and ignored rather than rejected.
        if (ibaReportAtrRequestData == null) {
            m_logger.warn("validateAndPostAtrEvent() - Row not stored because ibaReport data is NULL.");
            return;
        }

        try {
            IdentityBasedActivationReport existingIbaReportEntity;
            // Unlike the internal path, all four key parts are taken from the request data as
            // given.
            existingIbaReportEntity = this.m_ibaReportDao.findByKey(
                    ibaReportAtrRequestData.getIbaUserId(),
                    ibaReportAtrRequestData.getDeviceFingerprint(),
                    ibaReportAtrRequestData.getProductType(),
                    ibaReportAtrRequestData.getSiteLuid()
            );

            // On a miss, a full row is built from the request, carrying only the ATR date for this
            // event.
            if (existingIbaReportEntity == null) {
                IdentityBasedActivationReport newIbaReportEntity = this.buildNewIbaReportEntity(ibaReportAtrRequestData);
                m_logger.debug("CREATE - newIbaReportEntity: " + newIbaReportEntity);
                m_ibaReportDao.persist(newIbaReportEntity);
            } else {
                // isAtrIssued picks which date to stamp and leaves the other untouched, so a row
                // can hold both an issued and a failed date.
                if (ibaReportAtrRequestData.isAtrIssued()) {
                    m_logger.debug("UPDATE - ATR_ISSUED event");
                    existingIbaReportEntity.setDateAtrIssued(new Date());
                } else {
                    m_logger.debug("UPDATE - ATR_FAILED event");
                    existingIbaReportEntity.setDateAtrFailed(new Date());
                }
                m_logger.debug("existingIbaReportEntity: " + existingIbaReportEntity);
            }
        } catch (Exception e) {
            // Same handling as validateAndPostInternal: the exception is logged through its cause
            // and suppressed exceptions, then dropped, and the END line below still runs.
            if (e.getCause() != null) {
                String logMessage = String.format("validateAndPostAtrEvent()e.getCause() = '%s'", e.getCause().getMessage());
                m_logger.warn(logMessage, e.getCause());
            }
            for (Throwable throwable : e.getSuppressed()) {
                m_logger.warn("validateAndPostAtrEvent() JDBCException throwable = " + throwable.getMessage());
            }
        }

        m_logger.info("validateAndPostAtrEvent() - END");
    }

    /**
     * Copies seven fields from the request, five of them the same as injectSiteAuthenticationInfo
     * sets plus the product type and device fingerprint, then stamps one ATR date.
     */
    private IdentityBasedActivationReport buildNewIbaReportEntity(IbaReportAtrRequestData ibaReportAtrRequestData) {
        IdentityBasedActivationReport identityBasedActivationReport = new IdentityBasedActivationReport();

        identityBasedActivationReport.setIbaUserId(ibaReportAtrRequestData.getIbaUserId());
        identityBasedActivationReport.setServerUserName(ibaReportAtrRequestData.getServerUserName());
        identityBasedActivationReport.setServerEmail(ibaReportAtrRequestData.getServerEmail());
        identityBasedActivationReport.setSiteId(ibaReportAtrRequestData.getSiteId());
        identityBasedActivationReport.setSiteLuid(ibaReportAtrRequestData.getSiteLuid());
        identityBasedActivationReport.setProductType(ibaReportAtrRequestData.getProductType());
        identityBasedActivationReport.setDeviceFingerprint(ibaReportAtrRequestData.getDeviceFingerprint());

        if (ibaReportAtrRequestData.isAtrIssued()) {
            m_logger.debug("ADD - ATR_ISSUED event");
            identityBasedActivationReport.setDateAtrIssued(new Date());
        } else {
            m_logger.debug("ADD - ATR_FAILED event");
            identityBasedActivationReport.setDateAtrFailed(new Date());
        }

        return identityBasedActivationReport;
    }


    /**
     * Holds the user and site details that are stored with a report.
     */
    public static class IbaUserSitePersistentInfo {
        private String m_userLuid;
        private String m_siteLuid;
        /**
         * With the no-argument constructor this stays 0 until setSiteId is called.
         */
        private int m_siteId;
        private String m_userEmail;
        private String m_systemUserName;

        /**
         * Leaves every string null and the site id 0; the fluent setters below fill it field by
         * field.
         */
        public IbaUserSitePersistentInfo() {
        }

        /**
         * The email comes from the authenticated user, while the luid and system user name come
         * from the user object it wraps.
         */
        public IbaUserSitePersistentInfo(IAuthenticatedUser user, ISite site) {
            this.m_userLuid = user.getUser().getLuid();
            this.m_siteLuid = site.getLuid();
            this.m_siteId = site.getId();
            this.m_userEmail = user.getEmail();
            this.m_systemUserName = user.getUser().getSystemUser().getName();
        }

        public String getUserLuid() {
            return m_userLuid;
        }

        /**
         * Each setter returns this so calls can be chained after the no-argument constructor.
         */
        public IbaUserSitePersistentInfo setUserLuid(String userLuid) {
            this.m_userLuid = userLuid;
            return this;
        }

        public String getSiteLuid() {
            return m_siteLuid;
        }

        public IbaUserSitePersistentInfo setSiteLuid(String siteLuid) {
            this.m_siteLuid = siteLuid;
            return this;
        }

        public int getSiteId() {
            return m_siteId;
        }

        public IbaUserSitePersistentInfo setSiteId(int siteId) {
            this.m_siteId = siteId;
            return this;
        }

        public String getUserEmail() {
            return m_userEmail;
        }

        public IbaUserSitePersistentInfo setUserEmail(String userEmail) {
            this.m_userEmail = userEmail;
            return this;
        }

        public String getSystemUserName() {
            return m_systemUserName;
        }

        public IbaUserSitePersistentInfo setSystemUserName(String systemUserName) {
            this.m_systemUserName = systemUserName;
            return this;
        }
    }
}
