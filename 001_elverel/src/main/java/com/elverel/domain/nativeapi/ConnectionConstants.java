/*
 * Holds the string keys of connection attributes and the connection class names, and groups those
 * names into immutable lookup sets: file-based classes, classes not editable after publishing,
 * legacy OAuth classes plus QuickBooks, secret attributes and service-account classes.
 * NON_NATIVE_CLASSES maps a class name to an enum that yields a display-name resource key.
 * NON_EDITABLE_CLASSES is built from FILE_BASED_CLASSES, and static fields initialize in textual
 * order, so FILE_BASED_CLASSES must stay declared first. The union of the 16 file-based names and
 * 4 others is copied into an immutable set of 20 entries. The class and its two nested holders
 * have private constructors and keep no mutable state.
 */
package com.elverel.domain.nativeapi;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public final class ConnectionConstants {

    /** Names of attributes managed by the native connection */
    public static final class Attribute {
        /**
         * Keys are compared as exact strings, and their spelling varies: most are lower-case and
         * hyphenated, some are camel-case (usernameAlias, connectorAttrs, currAuthOption) and some
         * are upper-case, so copy them exactly as written.
         */
        public static final String AUTHENTICATION = "authentication";
        public static final String AUTH_OAUTH = "auth-oauth";
        public static final String CAPTION = "caption";
        public static final String CLASS = "class";
        public static final String DATA_SUB_CLASS = "data-subclass";
        public static final String DBNAME = "dbname";
        public static final String DESKTOP = "desktop";
        public static final String FILENAME = "filename";
        public static final String MDWPASSWORD = "mdwpassword";
        public static final String PASSWORD = "password";
        public static final String PATH = "path";
        public static final String SCHEMA = "schema";
        public static final String SERVER = "server";
        public static final String SERVER_CUSTOM = "server-custom";
        public static final String SERVICE = "service";
        public static final String TABLENAME = "tablename";
        public static final String USERNAME = "username";
        public static final String USERNAMEALIAS = "usernameAlias";
        public static final String VALUE = "value";
        /**
         * These four upper-case keys are separate from the hyphenated REFRESH_TOKEN and
         * ACCESS_TOKEN below, and SECRET_ATTRIBUTE lists both spellings, so a new token key has to
         * be added there as well.
         */
        public static final String REFRESHTOKEN = "REFRESHTOKEN";
        public static final String ACCESSTOKEN = "ACCESSTOKEN";
        public static final String CLIENTSECRET = "CLIENTSECRET";
        public static final String CLIENTID = "CLIENTID";
        public static final String PORT = "port";
        public static final String SERVER_OAUTH = "server-oauth";
        /**
         * Both Google Analytics client keys are in SECRET_ATTRIBUTE, the id as well as the secret.
         */
        public static final String GA_CLIENT_SECRET = "ga-client-secret";
        public static final String GA_CLIENT_ID = "ga-client-id";
        /**
         * These three keychain keys are all members of SECRET_ATTRIBUTE.
         */
        public static final String FEDERATED_KEYCHAIN = "federated-keychain";
        public static final String MANAGED_KEYCHAIN = "managed-keychain";
        public static final String EMBEDDED_USER_KEYCHAIN = "embedded-user-keychain";
        public static final String LOCAL_DATAENGINE = "local-dataengine";
        public static final String CHANNEL = "channel";
        public static final String CONNECTOR_ATTRIBUTES = "connectorAttrs";
        public static final String OAUTHATTRS = "oauthAttrs";
        public static final String INSTANCEURL = "instanceurl";
        public static final String LEAF_CONNECTION_NAME = "leaf-connection-name";
        public static final String ORIG_FILENAME = "origfilename";
        public static final String CONNECTION_ID = "connectionId";
        public static final String CURRENT_AUTH_OPTION = "currAuthOption";

        public static final String CONNECTION = "connection";
        public static final String ACCESS_TOKEN = "access-token";
        public static final String REFRESH_TOKEN = "refresh-token";
        public static final String ID_TOKEN = "id-token";
        public static final String SERVER_USERID = "server-userid";
        /**
         * Both of these keys carry the access-token- prefix, although their constant names do not.
         */
        public static final String EXPIRES_IN = "access-token-expires-in";
        public static final String ISSUE_TIME = "access-token-issue-time";
        public static final String OAUTH_CLIENT = "oauth-client";
        public static final String ROLE = "role";
        public static final String IS_PACKAGED = "isPackaged";
        public static final String KEYCHAINENTRYID = "keychainentryid";

        public static final String CLOUDFILEPROVIDER = "cloudFileProvider";
        public static final String CLOUDFILENAME = "cloudFileName";

        public static final String USING_REMOTE_QUERY_AGENT = "using-remote-query-agent";
        public static final String QUERY_TAGGING_ENABLED = "query-tagging-enabled";

        public static final String SERVICE_ACCOUNT_JSON = "service-account-json";
        // Slack Attributes
        public static final String SLACK_APP_ID = "app_id";
        /**
         * The Slack keys use a dotted form, and SLACK_APP_ID uses an underscore, unlike the other
         * attributes, so a lookup must use these exact strings.
         */
        public static final String SLACK_WORKSPACE_ID = "team.id";
        public static final String SLACK_WORKSPACE_NAME = "team.name";
        public static final String SLACK_ENTERPRISE_ID = "enterprise.id";
        public static final String SLACK_ENTERPRISE_NAME = "enterprise.name";

        /**
         * Private constructor: Attribute only holds constants and is never instantiated.
         */
        private Attribute() {}
    }

    /**
     * Several constant names here differ from their values (JSON is semistructpassivestore,
     * VIRTUAL_CONNECTION is publishedConnection), so compare against the constant, never against a
     * string built from its name.
     */
    public static final class ConnectionClass {
        public static final String BIGQUERY = "bigquery";
        public static final String CSV = "csv";
        public static final String DATAENGINE = "dataengine";
        public static final String EXCEL = "excel";
        public static final String EXCEL_DIRECT = "excel-direct";
        public static final String EXCEL_READER = "excel-reader";
        public static final String FEDERATED = "federated";
        public static final String JSON = "semistructpassivestore";
        public static final String JSON_DIRECT = "semistructpassivestore-direct";
        public static final String MSACCESS = "msaccess";
        public static final String OGR = "ogr";
        public static final String OGR_DIRECT = "ogrdirect";
        public static final String ORACLE = "oracle";
        public static final String PDF = "pdf";
        public static final String POSTGRES = "postgres";
        public static final String SQLSERVER = "sqlserver";
        public static final String SQLPROXY = "sqlproxy";
        public static final String STAT = "stat";
        public static final String STAT_DIRECT = "stat-direct";
        public static final String TEXTSCAN = "textscan";
        public static final String WEB_DATA = "webdata";
        public static final String WEBDATA_DIRECT = "webdata-direct";
        public static final String SALESFORCE = "salesforce";
        public static final String GOOGLE_ANALYTICS = "google-analytics";
        public static final String PREDICTIVE_MODELING = "predictivemodeling";
        public static final String CLOUDFILE = "cloudfile";
        public static final String SNOWFLAKE = "snowflake";
        public static final String HYPER = "hyper";
        /**
         * QUICKBOOKS is the WEBDATA_DIRECT value plus a colon suffix, so an equality test against
         * WEBDATA_DIRECT fails for it. QUICKBOOKS is in LEGACY_OAUTH_CLASSES_AND_QUICKBOOKS, while
         * WEBDATA_DIRECT is in none of the sets.
         */
        public static final String QUICKBOOKS = "webdata-direct:intuit-quickbooks";
        public static final String TERADATA = "teradata";
        /**
         * WRITE_TO_DB and VIRTUAL_CONNECTION use mixed case, and set and string matching is
         * case-sensitive.
         */
        public static final String WRITE_TO_DB = "WriteToDatabase";
        public static final String GOOGLE_SHEETS = "google-sheets";
        public static final String VIRTUAL_CONNECTION = "publishedConnection";
        public static final String SLACK = "slack";
        /**
         * TABLEAU_SERVER_SITE is a class name here, the only key of NON_NATIVE_CLASSES, and a
         * member of NON_EDITABLE_CLASSES.
         */
        public static final String TABLEAU_SERVER_SITE = "tableau-server-site";

        private ConnectionClass() {}
    }

    // Connection classes not supported by the native API
    public enum NonNativeConnectionClass {
        /**
         * The constructor argument is only the suffix of the resource key;
         * getDisplayNameResourceKey adds the prefix.
         */
        TABLEAU_SERVER_SITE("tableau_server_site");

        private String m_displayNameResourceKey;

        private NonNativeConnectionClass(String displayNameResourceKey) {
            m_displayNameResourceKey = displayNameResourceKey;
        }

        public String getDisplayNameResourceKey() {
            // Formats a new string on each call; for TABLEAU_SERVER_SITE it returns
            // dataconnections.classes.tableau_server_site.
            return String.format("dataconnections.classes.%s", m_displayNameResourceKey);
        }
    }

    /**
     * The map is keyed by the hyphenated class value tableau-server-site, so get returns null for
     * any other name, including every native class. ImmutableMap.of throws on a repeated key, so
     * adding a duplicate pair fails at class initialization.
     */
    public static final Map<String, NonNativeConnectionClass> NON_NATIVE_CLASSES =
            ImmutableMap.of(
                    ConnectionClass.TABLEAU_SERVER_SITE, NonNativeConnectionClass.TABLEAU_SERVER_SITE
            );

    // native connection classes that correspond to a file based connection
    public static final Set<String> FILE_BASED_CLASSES =
        ImmutableSet.of(
            ConnectionClass.CSV,
            ConnectionClass.DATAENGINE,
            ConnectionClass.EXCEL,
            ConnectionClass.EXCEL_DIRECT,
            ConnectionClass.EXCEL_READER,
            ConnectionClass.HYPER,
            ConnectionClass.JSON,
            ConnectionClass.JSON_DIRECT,
            ConnectionClass.MSACCESS,
            ConnectionClass.OGR,
            ConnectionClass.OGR_DIRECT,
            ConnectionClass.PDF,
            ConnectionClass.SQLPROXY,
            ConnectionClass.STAT,
            ConnectionClass.STAT_DIRECT,
            ConnectionClass.TEXTSCAN
        );

    // native and non-native connection classes that don't allow editing
    // after publishing
    public static final Set<String> NON_EDITABLE_CLASSES =
        ImmutableSet.copyOf(
            Sets.union(
                FILE_BASED_CLASSES,
                Sets.newHashSet(
                    ConnectionClass.BIGQUERY,
                    ConnectionClass.GOOGLE_ANALYTICS,
                    ConnectionClass.GOOGLE_SHEETS,
                    ConnectionClass.TABLEAU_SERVER_SITE
                )
            )
        );

    // connection classes that support legacy OAuth, plus QuickBooks
    public static final Set<String> LEGACY_OAUTH_CLASSES_AND_QUICKBOOKS =
            ImmutableSet.of(
                    ConnectionConstants.ConnectionClass.BIGQUERY,
                    ConnectionConstants.ConnectionClass.GOOGLE_ANALYTICS,
                    ConnectionConstants.ConnectionClass.GOOGLE_SHEETS,
                    ConnectionConstants.ConnectionClass.SALESFORCE,
                    ConnectionConstants.ConnectionClass.QUICKBOOKS
            );

    /**
     * Attribute keys grouped as secret: passwords, the id token, refresh and access tokens in both
     * spellings, the OAuth and Google Analytics client id and secret, and the three keychain keys.
     * ImmutableSet.contains is exact and case-sensitive, so refreshtoken does not match
     * REFRESHTOKEN.
     */
    public static final Set<String> SECRET_ATTRIBUTE =
            ImmutableSet.of(
                    Attribute.PASSWORD, Attribute.MDWPASSWORD, Attribute.ID_TOKEN, Attribute.REFRESHTOKEN, Attribute.ACCESSTOKEN,
                    Attribute.REFRESH_TOKEN, Attribute.ACCESS_TOKEN, Attribute.CLIENTID, Attribute.CLIENTSECRET, Attribute.GA_CLIENT_SECRET,
                    Attribute.GA_CLIENT_ID, Attribute.FEDERATED_KEYCHAIN, Attribute.MANAGED_KEYCHAIN, Attribute.EMBEDDED_USER_KEYCHAIN
            );

    /**
     * Holds only BIGQUERY, which is also in NON_EDITABLE_CLASSES and
     * LEGACY_OAUTH_CLASSES_AND_QUICKBOOKS.
     */
    public static final Set<String> SERVICE_ACCOUNT_SUPPORTED_CLASSES =
            ImmutableSet.of(
                    ConnectionClass.BIGQUERY
            );

    /**
     * Private constructor: the class has only static members, so no instance is ever created.
     */
    private ConnectionConstants() {}
}
