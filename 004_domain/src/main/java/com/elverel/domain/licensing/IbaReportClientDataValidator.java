package com.elverel.domain.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.elverel.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that provides a validate method to validate the incoming
 * IBA report data from a client's request.
 *
 */
public class IbaReportClientDataValidator implements IIbaReportClientDataFields {

    private Logger m_logger = LoggerFactory.getLogger(IbaReportClientDataValidator.class);

    // Fields that make up the business key; a blank value is recorded as an error
    static final Set<String> IBA_CLIENT_KEY_FIELDS = new HashSet<String>(Arrays.asList(
                "deviceFingerprint",
                "productType"
            ));

    // Field names accepted from the client; any other key is dropped.
    static final Set<String> IBA_REPORT_CLIENT_REQUEST_FIELD_NAMES = new HashSet<String>(Arrays.asList(
                "deviceFingerprint",
                "productType",
                "hostName",
                "productVersion",
                "firstName",
                "lastName",
                "email",
                "registrationDate",
                "loginId",
                "atrExpirationDate",
                "hardwareSerialNumber",
                "customRegistrationField",
                "machineOs",
                "virtualMachine",
                "atrChainId",
                "domainInformation"
            ));

    private static final String ATR_EXPIRATION_DATE_FORMAT = "dd-MMM-yyyy hh:mm:ss";
    @VisibleForTesting
    static final Map<String, String> IBA_CLIENT_DATE_FIELD_PATTERNS = new HashMap<String, String>();
    static {
        IBA_CLIENT_DATE_FIELD_PATTERNS.put("registrationDate", "MM/dd/yyyy hh:mm:ss.SSS a");
        IBA_CLIENT_DATE_FIELD_PATTERNS.put("atrExpirationDate", ATR_EXPIRATION_DATE_FORMAT);
    }

    private Map<String, String> m_ibaReportMap;
    private boolean m_validated = false;
    private final List<String> m_errorMessages = new ArrayList<String>();
    private final List<String> m_warningMessages = new ArrayList<String>();
    private static final String TRUNCATED_FIELD_MESSAGE_PATTERN = "Truncating from original value = '%s' to truncated value '%s' of length %d.";
    private static final String PROCESSING_KEY_VALUE_PAIR_PATTERN = "Key='%s'/Value='%s'.";
    private static final String CLIENT_KEY_FIELDS_MISSING_PATTERN = "Client business key field = '%s' is missing, null or blank, however the row will still be recorded.";
    private static final String CLIENT_DATE_FIELDS_INVALID_PATTERN = "Client date field = '%s' with value '%s' is invalid with respect to expected date pattern '%s'.";
    private static final String LOG_MESSAGE_KEY_IS_EMPTY_PATTERN = "key/value pair warning: value = '%s' has a key value of EMPTY or NULL.  Removing from client persistence map.";
    private static final String LOG_MESSAGE_VALUE_IS_NULL_PATTERN = "key/value pair warning: key = '%s' has an associated value = NULL.  Removing from persistence map.";
    private static final String LOG_MESSAGE_INVALID_FIELD_NAME_PATTERN = "key/value pair warning: key = '%s' is not a valid field name.  Removing from persistence map.";
    private static final String REGEX_AM_ANY_CAPS_WITH_PERIODS = "[Aa]\\.[Mm]\\.";
    private static final String REGEX_PM_ANY_CAPS_WITH_PERIODS = "[Pp]\\.[Mm]\\.";
    @VisibleForTesting
    static final String AM_PM_NORMALIZATION_OCCURRED_WARNING_MESSAGE_PREFIX = "AM/PM normalization occurred for date field ";

    public IbaReportClientDataValidator(Map<String, String> ibaReportMap) {
        // A null map becomes an empty immutable map, so triage has nothing to remove and
        // validate() reports the empty-map error. A non-null map is not copied: triage removes
        // entries from it and rewrites its values.
        this.m_ibaReportMap = ibaReportMap != null ? ibaReportMap : Collections.<String, String>emptyMap();
        // Triage runs before any validation, so the emptiness, key and date checks only see
        // entries that survived filtering, escaping and truncation.
        triageJsonMapData();
    }

    public boolean isValid() {
        
        // Validation runs once per instance; repeated isValid() calls return the same result
        // without adding duplicate messages.
        if (!this.m_validated) {
            this.m_validated = true;
            validate();
        }
        
        // Only errors decide validity; warnings never make the report invalid.
        return this.m_errorMessages.isEmpty(); 
    }
    
    public boolean isErrorsFound() {
        return !this.m_errorMessages.isEmpty();
    }

    public boolean isWarningsFound() {
        return !this.m_warningMessages.isEmpty();
    }

    /**
     * These return the live lists, so callers see messages added later, such as the AM/PM warnings
     * from populateNonKeyClientFields.
     */
    public List<String> getErrorMessages() {
        return this.m_errorMessages;
    }

    public List<String> getWarningMessages() {
        return this.m_warningMessages;
    }

    void validate() {
        // This is also reached when the client sent entries but every one was dropped by triage.
        if (this.m_ibaReportMap.isEmpty()) {
            String errorMessage = "No valid IBA report fields were sent by the client.";
            this.m_errorMessages.add(errorMessage);
            m_logger.warn(errorMessage);
            return;
        }

        // Missing key fields add errors, while date problems only add warnings, so a report with
        // bad dates can still be valid.
        validateClientKeyFieldsAreNotMissing();
        validateClientDateFields();
    }

    /**
     * Examine the client's json request map in place and keep only key-value
     * pairs that meet the following criteria:
     *      key is not empty and value is not null.
     *      key is one of the accepted client field names.
     * Kept values have script tags escaped and are truncated to the length limit.
     * Entries that fail a criterion are logged and removed.
     */
    private void triageJsonMapData() {

        Iterator<Map.Entry<String, String>> itr = m_ibaReportMap.entrySet().iterator();
        while (itr.hasNext()) {

            Map.Entry<String, String> entry = itr.next();
            String key = entry.getKey();
            String value = entry.getValue();
            m_logger.debug(String.format(PROCESSING_KEY_VALUE_PAIR_PATTERN, key, value));

            // An empty or null key is checked before the value, so such an entry is dropped even
            // when its value is null.
            if (Strings.isNullOrEmpty(key)) {
                String logMessage = String.format(LOG_MESSAGE_KEY_IS_EMPTY_PATTERN, value);
                m_logger.warn(logMessage);
                itr.remove();
                continue; //skip if key is empty
            }

            if (value == null) {
                String logMessage = String.format(LOG_MESSAGE_VALUE_IS_NULL_PATTERN, key);
                m_logger.warn(logMessage);
                itr.remove();
                continue; //skip if value is null
            }

            if (!IBA_REPORT_CLIENT_REQUEST_FIELD_NAMES.contains(key)) {
                String logMessage = String.format(LOG_MESSAGE_INVALID_FIELD_NAME_PATTERN, key);
                m_logger.warn(logMessage);
                itr.remove();
                continue; //skip if key is invalid name
            }

            truncateValueAndReplaceIfNecessary(key, value);
        }
    }

    /**
     * replace script tags with escaped values in parameter value and put in
     *   m_ibaReportMap, then truncate value field if it exceeds 255 characters.
     * @param key - the key value for the map being processed
     * @param value - the value for the map being processed
     */
    private void truncateValueAndReplaceIfNecessary(String key, String value) {
        // Opening and closing script tags are escaped in any letter case, e.g. "<Script src=x>"
        // becomes "&lt;Script src=x&gt;"; other tags are left as they are.
        String scriptTagsSanitizedValue =
            value.replaceAll("(?i)<(/?script[^>]*)>", "&lt;$1&gt;");
        // The key is already in the map, so put only replaces its value and adds no entry while
        // triage iterates.
        this.m_ibaReportMap.put(key, scriptTagsSanitizedValue);

        // Escaping runs first, so the 255 limit counts the escaped text, which is 6 characters
        // longer per tag. For example, a 300-character value keeps characters 0 to 254. The
        // warning logs the full untruncated value.
        if (scriptTagsSanitizedValue.length() > 255) {
            String truncatedValue =
                scriptTagsSanitizedValue.substring(0, 255);
            String truncatedMessage =
                String.format(TRUNCATED_FIELD_MESSAGE_PATTERN, scriptTagsSanitizedValue,
                    truncatedValue, 255);
            m_logger.warn(truncatedMessage);
            this.m_ibaReportMap.put(key, truncatedValue);
        }
    }

    /**
     * Records an error for each business key field that is missing or blank.
     * The row is still recorded even if a key field is missing.
     */
    private void validateClientKeyFieldsAreNotMissing() {
        for (String clientKeyField : IBA_CLIENT_KEY_FIELDS) {
            // A key that was never sent or was removed by triage gives null, which counts as
            // blank, as do "" and whitespace-only values.
            if (StringUtils.isBlank(this.m_ibaReportMap.get(clientKeyField))) {
                String errorMessage =
                    String.format(CLIENT_KEY_FIELDS_MISSING_PATTERN, clientKeyField);
                this.m_errorMessages.add(errorMessage);
                m_logger.warn(errorMessage);
                // not returning, record must be persisted even if invalid
            }
        }
    }

    private void validateClientDateFields() {

        // HashMap iteration order is not fixed, so the order of the two date fields' warnings can
        // vary.
        for (Map.Entry<String, String> clientDateEntry : IBA_CLIENT_DATE_FIELD_PATTERNS.entrySet()) {
            String dateName = clientDateEntry.getKey();
            String dateValue = this.m_ibaReportMap.get(dateName);
            String warningMessage = null;

            // A blank date is only a warning and skips parsing. It reuses the business-key message
            // text even though these are not key fields.
            if (StringUtils.isBlank(dateValue)) {
                warningMessage =
                    String.format(CLIENT_KEY_FIELDS_MISSING_PATTERN, dateName);
                this.m_warningMessages.add(warningMessage);
                m_logger.warn(warningMessage);
                //not returning, the date field can be blank
                continue;
            }

            String datePattern = clientDateEntry.getValue();
            // Only the registrationDate pattern contains AM/PM; the identity
            // comparison relies on the interned pattern constant
            if (datePattern == "MM/dd/yyyy hh:mm:ss.SSS a") {
                dateValue = this.normalizeAmPmDateString(dateName, dateValue);
            }

            // A null result counts as a parse failure. The value in the warning is the normalized
            // one when AM/PM normalization ran.
            Date validatedDate = DateUtils.stringToDate(datePattern, dateValue);
            if (validatedDate == null) {
                warningMessage = String.format(CLIENT_DATE_FIELDS_INVALID_PATTERN, dateName, dateValue, datePattern);
                this.m_warningMessages.add(warningMessage);
                m_logger.warn(warningMessage);
                //not returning, the date field can be not properly formatted
            }
        }
    }

    // A.M./a.m./P.M./p.m. normalized to AM/PM so the date can be parsed.
    @VisibleForTesting
    String normalizeAmPmDateString(String dateName, String dateValue) {
        // Null is passed through because populateNonKeyClientFields calls this even when
        // registrationDate was not sent.
        if (dateValue == null) {
            return null;
        }
        String originalDateValue = dateValue;
        // Only one marker kind is replaced: if a value contains both a.m. and p.m., only the a.m.
        // forms change. Example: "01/02/2020 03:04:05.006 p.m." becomes "01/02/2020 03:04:05.006
        // PM".
        if (dateValue.toLowerCase().contains("a.m.")) {
            dateValue = dateValue.replaceAll(REGEX_AM_ANY_CAPS_WITH_PERIODS, "AM");
            // Each normalization adds a warning, including calls made after validation from
            // populateNonKeyClientFields.
            this.logAmPmDateNormalization(dateName, dateValue, originalDateValue);
        } else if (dateValue.toLowerCase().contains("p.m.")) {
            dateValue = dateValue.replaceAll(REGEX_PM_ANY_CAPS_WITH_PERIODS, "PM");
            this.logAmPmDateNormalization(dateName, dateValue, originalDateValue);
        }
        return dateValue;
    }

    private void logAmPmDateNormalization(String dateName, String dateValue, String originalDateValue) {
        String warningMessage = AM_PM_NORMALIZATION_OCCURRED_WARNING_MESSAGE_PREFIX
                                + dateName + " where original value was " + originalDateValue
                                + " and normalized value is " + dateValue;
        this.m_warningMessages.add(warningMessage);
        m_logger.warn(warningMessage);
    }


    /**
     * This does not call isValid(), so it builds a report even when key fields are missing; those
     * setters then get null.
     */
    public IdentityBasedActivationReport instantiateIbaReportEntity() {

        IdentityBasedActivationReport identityBasedActivationReport = new IdentityBasedActivationReport();
        identityBasedActivationReport.setDeviceFingerprint(
            this.m_ibaReportMap.get("deviceFingerprint"));
        identityBasedActivationReport.setProductType(
            this.m_ibaReportMap.get("productType"));

        populateNonKeyClientFields(identityBasedActivationReport);
        return identityBasedActivationReport;
    }

    // Copies the non-key client fields onto the given report.
    public void populateNonKeyClientFields(IdentityBasedActivationReport identityBasedActivationReport) {
        identityBasedActivationReport.setHostName(
            this.m_ibaReportMap.get("hostName"));
        identityBasedActivationReport.setProductVersion(
            this.m_ibaReportMap.get("productVersion"));
        identityBasedActivationReport.setRegistrationFirstName(
            this.m_ibaReportMap.get("firstName"));
        identityBasedActivationReport.setRegistrationLastName(
            this.m_ibaReportMap.get("lastName"));
        identityBasedActivationReport.setRegistrationEmail(
            this.m_ibaReportMap.get("email"));

        // Registration date is normalized and parsed again here, so a successful normalization
        // adds a second warning after validate() added one.
        identityBasedActivationReport.setRegistrationDate(
            DateUtils.stringToDate("MM/dd/yyyy hh:mm:ss.SSS a",
                normalizeAmPmDateString("registrationDate",
                    this.m_ibaReportMap.get("registrationDate"))));

        identityBasedActivationReport.setClientUserName(
            this.m_ibaReportMap.get("loginId"));

        // No AM/PM normalization applies here; the ATR date pattern has no marker.
        identityBasedActivationReport.setAtrExpirationDate(
            DateUtils.stringToDate(ATR_EXPIRATION_DATE_FORMAT,
                this.m_ibaReportMap.get("atrExpirationDate")));

        identityBasedActivationReport.setHardwareSerialNumber(
          this.m_ibaReportMap.get("hardwareSerialNumber"));
        identityBasedActivationReport.setRegistrationCustomField(
          this.m_ibaReportMap.get("customRegistrationField"));
        identityBasedActivationReport.setMachineOs(
          this.m_ibaReportMap.get("machineOs"));
        // This is true only for "true" in any letter case; a missing or any other value gives
        // false.
        identityBasedActivationReport.setVirtualMachine(
          Boolean.parseBoolean(this.m_ibaReportMap.get("virtualMachine")));

        identityBasedActivationReport.setAtrChainId(
            this.m_ibaReportMap.get("atrChainId"));
        identityBasedActivationReport.setDomainInformation(
            this.m_ibaReportMap.get("domainInformation"));
    }
}
