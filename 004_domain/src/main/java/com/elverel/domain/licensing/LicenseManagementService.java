/*
 * Turns key/value maps sent by desktop clients into DesktopReport records, stores them, and
 * deletes old ones. validateAndPost filters and truncates the map in place through
 * triageJsonMapData, then builds an entity with makeReport. upsert then either persists that
 * entity or merges it into an existing record found by product keys, machine number and action.
 * The whole chain runs in one transaction, and purge removes records by age through the same DAO.
 */
package com.elverel.domain.licensing;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.elverel.utils.DateUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicenseManagementService implements ILicenseManagementService {
    protected Logger m_logger = LoggerFactory.getLogger(LicenseManagementService.class);

    /**
     * Default cap on key and value lengths. A value longer than this is cut to 80 characters
     * unless its key is in KEYS_WITH_SPECIAL_LENGTH.
     */
    final static int FIELD_LENGTH_MAX = 80;
    /**
     * Upper bound for values under the keys in KEYS_WITH_SPECIAL_LENGTH. For example, a
     * 300-character umn value keeps its first 255 characters.
     */
    final static int FIELD_LENGTH_SPECIAL = 255;

    /**
     * Records older than this many days before the current time are handed to the DAO's purge.
     */
    private static final int RECORD_AGE_LIMIT_IN_DAYS = 180;
    private static final Set<String> KEYS_WITH_SPECIAL_LENGTH = Sets.newHashSet("umn", "product_keys");

    private final IDesktopReportDao m_desktopReportingDao;
    /**
     * Whitelist of accepted keys: triageJsonMapData drops any key not listed here.
     * last_report_date is accepted, but makeReport never reads it and stamps the current time
     * instead.
     */
    private static final Set<String> KEYS_TO_REPORT_VERSION1 = Sets.newHashSet(
            "first_name",
            "last_name",
            "user_id",
            "expiration_date",
            "domain",
            "email",
            "type",
            "action_key",
            "action",
            "os_architecture",
            "product_keys",
            "product_name",
            "maintenance_expiration",
            "app_version",
            "edition",
            "company",
            "department",
            "umn",
            "last_report_date",
            "bios_serial",
            "registration_date",
            "host_name",
            "os_version",
            "mac_address");

    @Autowired
    public LicenseManagementService(IDesktopReportDao desktopReportingDao) {
        m_desktopReportingDao = desktopReportingDao;
    }

    /**
     * Initialize the DesktopReport with the data map passed in
     * @param fields the data map passed in
     * @return a new DesktopReport with the key value pairs from the data map translated to the correct member variables in the entity
     */
    public static DesktopReport makeReport(Map<String, String> fields) {
        DesktopReport desktopReport = new DesktopReport();

        // The report date is always the time the entity is built, not a value supplied by the
        // client.
        Date lastReportDate = new Date();
        desktopReport.setLastReportDate(lastReportDate);

        if ( fields.containsKey("app_version")) {
            desktopReport.setAppVersion(fields.get("app_version"));
        }

        if ( fields.containsKey("email")) {
            desktopReport.setEmail(fields.get("email"));
        }

        // Each date key is parsed with its own pattern. When DateUtils.stringToDate returns null,
        // the date field is left unset instead of the whole report failing.
        if ( fields.containsKey("expiration_date")) {
            Date expirationDate = DateUtils.stringToDate("MM/dd/yyyy", fields.get("expiration_date"));
            if (expirationDate != null)
                desktopReport.setExpirationDate(expirationDate);
        }

        if ( fields.containsKey("first_name")) {
            desktopReport.setFirstName(fields.get("first_name"));
        }

        if ( fields.containsKey("last_name")) {
            desktopReport.setLastName(fields.get("last_name"));
        }

        if ( fields.containsKey("user_id")) {
            desktopReport.setComputerUserId(fields.get("user_id"));
        }

        if ( fields.containsKey("host_name")) {
            desktopReport.setHostName(fields.get("host_name"));
        }

        if ( fields.containsKey("department")) {
            desktopReport.setDepartment(fields.get("department"));
        }

        if ( fields.containsKey("company")) {
            desktopReport.setCompany(fields.get("company"));
        }

        if ( fields.containsKey("os_version")) {
            desktopReport.setOsVersion(fields.get("os_version"));
        }

        if ( fields.containsKey("os_architecture")) {
            desktopReport.setOsArchitecture(fields.get("os_architecture"));
        }

        if ( fields.containsKey("registration_date")) {
            Date registrationDate = DateUtils.stringToDate("MM/dd/yyyy hh:mm:ss.SSS a", fields.get("registration_date"));
            if (registrationDate != null)
                desktopReport.setRegistrationDate(registrationDate);
        }

        if ( fields.containsKey("maintenance_expiration")) {
            Date maintenanceExpiration = DateUtils.stringToDate("dd-MMM-yyyy", fields.get("maintenance_expiration"));
            if (maintenanceExpiration != null)
                desktopReport.setMaintenanceExpiration(maintenanceExpiration);
        }

        if ( fields.containsKey("product_name")) {
            desktopReport.setProductName(fields.get("product_name"));
        }

        if ( fields.containsKey("edition")) {
            desktopReport.setEdition(fields.get("edition"));
        }

        if ( fields.containsKey("type")) {
            desktopReport.setType(fields.get("type"));
        }

        if ( fields.containsKey("product_keys")) {
            desktopReport.setProductKeys(fields.get("product_keys"));
        }

        if ( fields.containsKey("bios_serial")) {
            desktopReport.setSerialNumber(fields.get("bios_serial"));
        }

        if ( fields.containsKey("mac_address")) {
            desktopReport.setMacAddress(fields.get("mac_address"));
        }

        if ( fields.containsKey("domain")) {
            desktopReport.setDomain(fields.get("domain"));
        }

        if ( fields.containsKey("action")) {
            desktopReport.setAction(fields.get("action"));
        }

        if ( fields.containsKey("action_key")) {
            desktopReport.setActionKey(fields.get("action_key"));
        }

        if ( fields.containsKey("umn")) {
            desktopReport.setUniqueMachineNumber(fields.get("umn"));
        }

        return desktopReport;
    }

    /**
     * Looks up a stored report by the triple of product keys, unique machine number and action. On
     * a miss the new entity is persisted; on a hit the new values are copied onto the found record
     * through updateFrom, so no duplicate row is inserted.
     */
    private void upsert(DesktopReport report) {
        DesktopReport existing = m_desktopReportingDao.findByKey(report.getProductKeys(), report.getUniqueMachineNumber(), report.getAction());

        if (existing == null) {
            m_desktopReportingDao.persist(report);
        } else {
            existing.updateFrom(report);
        }

    }

    /**
     * Validate the data map sent from desktop and then unpack it into a DesktopReport and pass it into the upsert method
     * @param report The key value pairs from the initial report
     * @param tableVersion the version information
     */
    @Transactional
    public void validateAndPost(Map<String, String> report, int tableVersion) {
        // A null map is ignored without any error.
        if(report == null) {
            return;
        }

        // Mutates the caller's map: invalid or unknown keys and null values are removed and long
        // values truncated, all before the emptiness check below.
        triageJsonMapData(report);
        // If every entry was rejected there is nothing to store, so no empty record is created.
        if(report.isEmpty()) {
            return;
        }

        DesktopReport desktopReport = makeReport(report);
        if(desktopReport == null) {
            return;
        }

        upsert(desktopReport);
    }

    /**
     * Makes a single pass over the entries. Removals go through the iterator, because removing
     * from a standard map directly while iterating it throws ConcurrentModificationException.
     * Over-long values are replaced under their existing keys.
     */
    private void triageJsonMapData(Map<String, String> report) {
        Iterator<Map.Entry<String, String>> itr = report.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String, String> entry = itr.next();
            String key = entry.getKey();

            String value = entry.getValue();

            boolean isKeyValid = !isKeyNullOrEmptyOrTooLongOrUnrelatedToReport(key);

            if(!isKeyValid || value == null) {
                // remove the entry from the iterator
                itr.remove();

                continue;
            }

            // Values of 80 characters or fewer are kept unchanged.
            boolean isValueValid = !(value.length() > FIELD_LENGTH_MAX);

            if(isValueValid) {
                continue;
            }

            // Truncate long values; whitelisted keys may keep up to the special length.
            if (isAllowSpecialLength(key, value)) {
                // For example, a 300-character product_keys value keeps 255 characters, and a
                // 120-character umn value keeps all 120 because Math.min picks the shorter length.
                report.put(key, value.substring(0, Math.min(value.length(), FIELD_LENGTH_SPECIAL)));
            } else {
                // Any other key is cut to exactly 80 characters; for example, a 100-character
                // email keeps its first 80.
                report.put(key, value.substring(0, FIELD_LENGTH_MAX));
            }
        }
    }

    private static boolean isAllowSpecialLength(String key, String value) {
        return (KEYS_WITH_SPECIAL_LENGTH.contains(key) && value.length() > FIELD_LENGTH_MAX);
    }

    /**
     * True means the entry must be dropped: the key is null or empty, longer than 80 characters,
     * or outside the version-1 whitelist.
     */
    private static boolean isKeyNullOrEmptyOrTooLongOrUnrelatedToReport(String key) {
        return Strings.isNullOrEmpty(key) || key.length() > FIELD_LENGTH_MAX || !KEYS_TO_REPORT_VERSION1.contains(key);
    }

    @Override
    @Transactional
    public void purge() {
        // The threshold is the current time moved back 180 days; which records fall before it is
        // decided by the DAO's purge.
        Date thresholdDate = DateUtils.getNDaysFrom(new Date(), -RECORD_AGE_LIMIT_IN_DAYS);
        m_desktopReportingDao.purge(thresholdDate);
    }
}
