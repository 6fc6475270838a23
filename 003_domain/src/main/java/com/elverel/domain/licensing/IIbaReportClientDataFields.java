/*
 * Shared constants for IBA reporting: two feature-flag names, the key strings for client data
 * fields, a length limit and an error message. Interface fields are implicitly public static
 * final, so code can read them without implementing the interface.
 */
package com.elverel.domain.licensing;

public interface IIbaReportClientDataFields
{
    int CLIENT_FIELD_LENGTH_MAX = 255;

    /**
     * The same flag name appears twice, once bare and once under a "features." prefix.
     */
    String FEATURE_FLAG_IBA_REPORTING = "IBA_Reporting";
    String FEATURE_FLAG_APP_IBA_REPORTING = "features.IBA_Reporting";

    String DEVICE_FINGERPRINT = "deviceFingerprint";
    String PRODUCT_TYPE = "productType";
    String HOST_NAME = "hostName";
    String PRODUCT_VERSION = "productVersion";
    String FIRST_NAME = "firstName";
    String LAST_NAME = "lastName";
    String EMAIL = "email";
    String REGISTRATION_DATE = "registrationDate";
    String LOGIN_ID = "loginId";
    String ATR_EXPIRATION_DATE = "atrExpirationDate";
    String HARDWARE_SERIAL_NUMBER = "hardwareSerialNumber";
    String CUSTOM_REGISTRATION_FIELD = "customRegistrationField";
    String MACHINE_OS = "machineOs";
    String VIRTUAL_MACHINE = "virtualMachine";
    String ATR_CHAIN_ID = "atrChainId";
    String DOMAIN_INFORMATION = "domainInformation";

    String INVALID_IBA_CONTENT_MESSAGE = "Invalid IBA Content.  See Vizportal Server Logs for specifics.";
}
