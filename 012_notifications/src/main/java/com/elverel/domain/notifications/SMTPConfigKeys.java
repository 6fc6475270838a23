/*
 * String constants naming configuration properties for SMTP notifications. Nothing here reads or
 * checks values, so a key must match the property name exactly. Every key but one starts with
 * svcmonitor.notification.
 */
package com.elverel.domain.notifications;

public class SMTPConfigKeys {

    public static final String SMTP_SERVER = "svcmonitor.notification.smtp.server";
    public static final String SMTP_PORT = "svcmonitor.notification.smtp.port";
    public static final String SMTP_SEND_ACCOUNT = "svcmonitor.notification.smtp.send_account";
    public static final String SMTP_PASSWORD = "svcmonitor.notification.smtp.password";
    /**
     * The ssl_* keys form one group. The timeout key below is spelled connectiontimeout, with no
     * underscore, unlike its neighbours.
     */
    public static final String SMTP_SSL_ENABLED = "svcmonitor.notification.smtp.ssl_enabled";
    public static final String SMTP_SSL_REQUIRED = "svcmonitor.notification.smtp.ssl_required";
    public static final String SMTP_SSL_CHECK_SERVER_IDENTITY = "svcmonitor.notification.smtp.ssl_check_server_identity";
    public static final String SMTP_SSL_TRUST_ALL_HOSTS = "svcmonitor.notification.smtp.ssl_trust_all_hosts";
    public static final String SMTP_SSL_CIPHERS = "svcmonitor.notification.smtp.ssl_ciphers";
    public static final String SMTP_SSL_VERSIONS = "svcmonitor.notification.smtp.ssl_versions";
    public static final String SMTP_CONNECTION_TIMEOUT = "svcmonitor.notification.smtp.connectiontimeout";

    /**
     * The one MIME-layout setting, apart from the connection and TLS keys.
     */
    public static final String SMTP_MIME_USE_MULTIPART_MIXED = "svcmonitor.notification.smtp.mime_use_multipart_mixed";

    /**
     * From here, constant names start with SVCMONITOR_NOTIFICATION_ rather than SMTP_. This key
     * uses dotted segments (ssl.socketFactory.fallback) where the earlier TLS keys use
     * underscores.
     */
    public static final String SVCMONITOR_NOTIFICATION_SMTP_SSL_SOCKET_FACTORY_FALLBACK = "svcmonitor.notification.smtp.ssl.socketFactory.fallback";
    public static final String SVCMONITOR_NOTIFICATION_SFDC_DKIM_KEY = "svcmonitor.notification.sfdc.dkim.key";
    public static final String SVCMONITOR_NOTIFICATION_SFDC_DKIM_SELECTOR = "svcmonitor.notification.sfdc.dkim.selector";
    public static final String SVCMONITOR_NOTIFICATION_SFDC_DKIM_DOMAIN = "svcmonitor.notification.sfdc.dkim.domain";
    /**
     * Its key lacks the svcmonitor.notification prefix that every other key has, so it lives in a
     * different property namespace.
     */
    public static final String SMTP_FEDRAMP_ENABLED = "smtp.fedramp.enabled";
    /**
     * The three path keys differ in suffix: two end in dir.path and the mtls one ends in
     * file.path.
     */
    public static final String SVCMONITOR_NOTIFICATION_SFDC_KMS_CERT_DIR_PATH = "svcmonitor.notification.sfdc.kms.cert.dir.path";
    public static final String SVCMONITOR_NOTIFICATION_SFDC_MTLS_CERT_FILE_PATH = "svcmonitor.notification.sfdc.mtls.cert.file.path";
    public static final String SVCMONITOR_NOTIFICATION_SFDC_CERT_MONITORING_DIR_PATH = "svcmonitor.notification.sfdc.cert.monitoring.dir.path";
    public static final String SVCMONITOR_NOTIFICATION_DEBUG_ENABLE = "svcmonitor.notification.debug.enable";
    /**
     * Kept apart from the dkim key, selector and domain keys above, but shares their sfdc.dkim
     * prefix.
     */
    public static final String SVCMONITOR_NOTIFICATION_SFDC_DKIM_ENABLED = "svcmonitor.notification.sfdc.dkim.enabled";
    public static final String SVCMONITOR_NOTIFICATION_SFDC_KMS_ROLE = "svcmonitor.notification.sfdc.kms.role";
    public static final String SVCMONITOR_NOTIFICATION_SFDC_KMS_CLUSTER = "svcmonitor.notification.sfdc.kms.cluster";
    public static final String SVCMONITOR_NOTIFICATION_SFDC_KMS_CUSTOMER_ID = "svcmonitor.notification.sfdc.kms.customerid";
    public static final String SVCMONITOR_NOTIFICATION_SFDC_KMS_TAG = "svcmonitor.notification.sfdc.kms.tag";
}
