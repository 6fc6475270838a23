package com.elverel.domain.ldap;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.elverel.domain.exceptions.IErrorCode;

import java.util.HashMap;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.ReferralException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.NoSuchAttributeException;

/**
 * Error codes possibly returned from Ldap connections, querying and other operations. Doesn't aim to be an allinclusive
 * list of LDAP errors, rather, returns what Ldap can return to our level. Validation errors are namespace or ldap - not
 * here.
 * <p>
 * The integer-valued error codes use the 100000 namespace. Additionally, we'd want to distinguish owr exceptions to
 * Java exceptions.
 */
public enum LdapErrorCode implements IErrorCode {
    // LDAP result codes

    // 0x00 - Indicates the request operation was successfully completed
    LDAP_SUCCESS(100000),
    // 0x01 - An internal server error has caused the operation to fail.
    LDAP_OPERATIONS_ERROR(100001),
    // 0x02 - The server received a malformed PDU.
    LDAP_PROTOCOL_ERROR(100002),
    // 0x03 - The operation has timed out due to exceeding the local timelimit set for the client.
    // This can also happen if the server returns a soft timeout or the network times out during the response.
    LDAP_TIMELIMIT_EXCEEDED(100003),
    // 0x04 - The operation has failed due to exceeding the size limit.
    LDAP_SIZELIMIT_EXCEEDED(100004),
    // 0x05 - The compare operation has completed successfully and the attribute value did not exist
    LDAP_COMPARE_FALSE(100005),
    // 0x06 - The compare operation has completed successfully and the attribute value did exist.
    LDAP_COMPARE_TRUE(100006),

    // 0x07 The authentication method is not supported.
    LDAP_AUTH_METHOD_NOT_SUPPORTED(100007),
    // 0x08 Strong authentication is required.
    LDAP_STRONG_AUTH_REQUIRED(100008),
    // 0x09 Only partial results were returned.
    LDAP_PARTIAL_RESULTS(100009),

    //  * Further processing is required:
    // 0x0a A referral was returned.
    LDAP_REFERRAL(100010),
    // 0x0b The server has reached its administratively configured limit.
    LDAP_ADMIN_LIMIT_EXCEEDED(100011),
    // 0x0c Critical extension is not available.
    LDAP_UNAVAILABLE_CRIT_EXTENSION(100012),
    // 0x0d Confidentiality is required for this operation
    LDAP_CONFIDENTIALITY_REQUIRED(100013),
    // 0x0e The server is in the process of completing a sasl bind sequence.
    LDAP_SASL_BIND_IN_PROGRESS(100014),
    // 0x0f Obsoleted version of LDAP_REFERRAL during v3 development
    LDAP_REFERRAL_V2(100015),

    //  * Attribute errors for add and modify
    // 0x10 The attribute to remove does not exist in the object to modify, but no modification made.
    LDAP_NO_SUCH_ATTRIBUTE(100016),
    // 0x11 Undefined type
    LDAP_UNDEFINED_TYPE(100017),
    // 0x12 The attribute value specified in a filter is inaccurate
    LDAP_INAPPROPRIATE_MATCHING(100018),
    // 0x13 An attribute must fulfill constraints imposed by the server: length, format, etc.
    LDAP_CONSTRAINT_VIOLATION(100019),
    // 0x14 An attempt to add an attribute which already existed.
    LDAP_ATTRIBUTE_OR_VALUE_EXISTS(100020),
    // 0x15 The LDAPv3 syntax is invalid.
    LDAP_INVALID_SYNTAX(100021),

    //  * Name problems:
    // 0x20 The object does not exist on the server
    LDAP_NO_SUCH_OBJECT(100032),
    // 0x21 Error occurred while processing an aliased object.
    LDAP_ALIAS_PROBLEM(100033),
    // 0x22 The dn syntax is invalid
    LDAP_INVALID_DN_SYNTAX(100034),
    // 0x23 The operation was requested on an object lacking subordinate objects.
    LDAP_IS_LEAF(100035),
    // 0x24 Error occurred while dereferencing an aliased object.
    LDAP_ALIAS_DEREF_PROBLEM(100036),

    //  * Security:
    // 0x30 Inappropriate authentication.
    LDAP_INAPPROPRIATE_AUTH(100048),
    // 0x31 The dn or password is incorrect.
    LDAP_INVALID_CREDENTIALS(100049),
    // 0x32 The client does not have permission to perform the requested operation.
    LDAP_INSUFFICIENT_RIGHTS(100050),

    //  * System:
    // 0x33 Part of the ldap server is busy or unavailable
    LDAP_BUSY(100051),
    // 0x34 Part of the ldap server is unavailable
    LDAP_UNAVAILABLE(100052),
    // 0x35 The server does not handle directory requests.
    LDAP_UNWILLING_TO_PERFORM(100053),
    // 0x36 The server detected a looping request
    LDAP_LOOP_DETECT(100054),

    //  * LDAP client internal result codes (not used by protocol):
    // 0x3C The sort control is missing.
    LDAP_SORT_CONTROL_MISSING(100060),
    // 0x3D The requested offset exceeds the number of results.
    LDAP_OFFSET_RANGE_ERROR(100061),

    //  * Update:
    // 0x40 An object already exists in the directory, and an add request was made for it.
    // Or, during a modify, a DN was specified which already exists in the directory.
    LDAP_NAMING_VIOLATION(100064),
    // 0x41 The client attempts to modify an object and sets attributes that violate the schema.
    LDAP_OBJECT_CLASS_VIOLATION(100065),
    // 0x42 The client attempts to modify a nonleaf object in the directory.
    LDAP_NOT_ALLOWED_ON_NONLEAF(100066),
    // 0x43 The client attempts to modify attributes that constitute the RDN.
    LDAP_NOT_ALLOWED_ON_RDN(100067),
    // 0x44 An object already exists in the directory.
    LDAP_ALREADY_EXISTS(100068),
    // 0x45 Some modifications require you to remove the objectclass and add a different object class in.
    LDAP_NO_OBJECT_CLASS_MODS(100069),
    // 0x46 The ldap server does not allow an operation to produce results which exceed a configurably sized limit.
    LDAP_RESULTS_TOO_LARGE(100070),
    // 0x47 The current operation cannot be done while other non-leaf operations are pending.
    LDAP_AFFECTS_MULTIPLE_DSAS(100071),

    //  * Virtual list view errors:
    // 0x4c The server failed to encode the VLV response.
    LDAP_VIRTUAL_LIST_VIEW_ERROR(100076),
 
    //  * Catchall:
    // 0x50 Catch-all error
    LDAP_OTHER(100080),

    //  * Tokio-specific:
    // 0x51 The ldap connection failed
    LDAP_SERVER_DOWN(100081),
    // 0x52 No idea. Operation cancelled because of an exception? Some authentication failure?
    LDAP_LOCAL_ERROR(100082),
    // 0x53 Encoding error
    LDAP_ENCODING_ERROR(100083),
    // 0x54 Decoding error
    LDAP_DECODING_ERROR(100084),
    // 0x55 The ldap operation timed out
    LDAP_TIMEOUT(100085),
    // 0x56 Unknown authentication method
    LDAP_AUTH_UNKNOWN(100086),
    // 0x57 There is an error with the ldap search filter
    LDAP_FILTER_ERROR(100087),
    // 0x58 The service was cancelled
    LDAP_USER_CANCELLED(100088),
    // 0x59 Bad parameter to an ldap routine
    LDAP_PARAM_ERROR(100089),
    // 0x5a Out of memory
    LDAP_NO_MEMORY(100090),
    // 0x5b No server to connect to
    LDAP_CONNECT_ERROR(100091),
    // 0x5c Unsupported ldap offer
    LDAP_NOT_SUPPORTED(100092),
    // 0x5e No results returned
    LDAP_NO_RESULTS_RETURNED(100094),
    // 0x5d Control not found
    LDAP_CONTROL_NOT_FOUND(100093),
    // 0x5f More results to return
    LDAP_MORE_RESULTS_TO_RETURN(100095),
    // 0x60 Client Loop
    LDAP_CLIENT_LOOP(100096),
    // 0x61 Referral Limit Exceeded
    LDAP_REFERRAL_LIMIT_EXCEEDED(100097),

    // tokio-backend level error codes
    // Large range just to keep a separation with the native error codes.
    // 0x0 User search is not unique
    NOT_UNIQUE_USER_SEARCH(101000),
    // 0x1 Group search is not unique
    NOT_UNIQUE_GROUP_SEARCH(101001),
    // 0x2 User does not exist
    USER_NOT_FOUND(101002),
    // 0x3 Group does not exist
    GROUP_NOT_FOUND(101003),
    // 0x4 NULL or empty ldap search
    NULL_OR_EMPTY_SEARCH(101004),
    // 0x5 Object is not group, user, foreign security principal or computer - error
    UNKNOWN_OBJECT(101005),
    // 0x6 Unknown sid type
    UNKNOWN_SID_TYPE(101006),
    // 0x7 Native error
    UNKNOWN_NATIVE_ERROR(101007),
    // 0x8 Config is malformed
    CONFIGURATION_ERROR(101008),
    // 0x9 Dynamic binding failed with the ldap server or ad
    DYNAMIC_BIND_FAILED(101009),
    // 0x0a No domain controllers found from usual sources
    NO_DOMAIN_CONTROLLERS_FOUND(101010),
    // 0x0b Cannot sort ldap results when server doesn't support sorting
    LDAP_SORT_ERROR(101011),
    // 0x0c Kerberos config missing with client-based GSSAPI enabled
    KERBEROS_CONFIG_MISSING(101012),
    /**
     * Backend codes carry on the 101000 range and have no native LDAP counterpart. getFromNative
     * reaches them only for a native value of 1000 or more, e.g. 1013 gives 101013,
     * FILE_NOT_FOUND.
     */
    FILE_NOT_FOUND(101013),
    FILE_NOT_READABLE(101014),
    DOMAIN_NOT_ACCEPT_LISTED(101015),
    SSL_HANDSHAKE_EXCEPTION(101016);

    /**
     * Fixed at construction. ENUM_MAP is keyed by this value, so it must not change after class
     * initialization.
     */
    private int m_errorCode;

    /**
     * Reverse lookup from numeric code to constant. Codes must stay unique: a duplicate would
     * silently replace the earlier entry when the map is built.
     */
    private static final Map<Integer, LdapErrorCode> ENUM_MAP;
    static {
        // Filled from values(), so every constant is included. Declaration order does not affect
        // lookups, and a constant listed out of numeric order still resolves.
        ENUM_MAP = Maps.newHashMap();
        for (LdapErrorCode e : LdapErrorCode.values()) {
            ENUM_MAP.put(e.getErrorCode(), e);
        }
    }

    /**
     * Maps JNDI exception types to error codes. Keys are matched by exact class, not by
     * inheritance.
     */
    private static final Map<Class<? extends NamingException>, LdapErrorCode> JAVA_EXC_MAP;
    static {
        JAVA_EXC_MAP = new HashMap<Class<? extends NamingException>, LdapErrorCode>();

        // Several types share LDAP_SERVER_DOWN, so a code cannot be mapped back to a single
        // exception type.
        JAVA_EXC_MAP.put(AuthenticationException.class, LDAP_INVALID_CREDENTIALS);
        JAVA_EXC_MAP.put(InvalidSearchFilterException.class, LDAP_FILTER_ERROR);
        JAVA_EXC_MAP.put(NoSuchAttributeException.class, LDAP_NO_SUCH_ATTRIBUTE);
        JAVA_EXC_MAP.put(CommunicationException.class, LDAP_SERVER_DOWN);
        JAVA_EXC_MAP.put(ConfigurationException.class, CONFIGURATION_ERROR);
        JAVA_EXC_MAP.put(OperationNotSupportedException.class, LDAP_AUTH_METHOD_NOT_SUPPORTED);
        JAVA_EXC_MAP.put(PartialResultException.class, LDAP_PARTIAL_RESULTS);
        JAVA_EXC_MAP.put(ReferralException.class, LDAP_REFERRAL);
        JAVA_EXC_MAP.put(ServiceUnavailableException.class, LDAP_SERVER_DOWN);
        JAVA_EXC_MAP.put(NameNotFoundException.class, LDAP_NO_SUCH_OBJECT);
    }

    /**
     * Translates a caught NamingException into an error code. The lookup uses the exception's
     * exact runtime class. A subclass of a listed type is not matched and, like any unlisted type,
     * yields LDAP_OPERATIONS_ERROR. Never returns null.
     */
    public static LdapErrorCode getFromJavaxException(NamingException exception) {
        // A null exception fails here with NullPointerException instead of being reported as an
        // unknown error.
        Preconditions.checkNotNull(exception);
        Class<? extends NamingException> clazz = exception.getClass();

        if (JAVA_EXC_MAP.containsKey(clazz)) {
            return JAVA_EXC_MAP.get(clazz);
        } else {
            return LDAP_OPERATIONS_ERROR;
        }
    }

    /**
     * Converts a raw LDAP result code by adding 100000, e.g. 0x31 (49) gives 100049,
     * LDAP_INVALID_CREDENTIALS. Codes with no constant return null rather than a fallback: 0x16
     * (22) gives 100022, which is undefined. Callers must handle null.
     */
    public static LdapErrorCode getFromNative(int nativeErrorCode) {
        return ENUM_MAP.get(Integer.valueOf(100000 + nativeErrorCode));
    }

    private LdapErrorCode(int errorCode) {
        m_errorCode = errorCode;
    }

    /**
     * Codes from 100000 to 100097 are native result codes plus 100000. Codes from 101000 up are
     * backend errors.
     */
    public int getErrorCode() {
        return m_errorCode;
    }
}
