/*
 * Wraps a native license verifier so the server can query, activate, return and register product
 * keys and request authorization-to-run (ATR) tokens. Criteria, a verifier strategy and a caching
 * verifier are built on demand from NativeLicenseFactory and the injected app config, and most
 * public methods forward a single call to that verifier. Capacity and server lookups go through
 * the strategy; results are grouped by entitlement and collapsed so each base line item appears
 * once, and serials of hidden line items go into a shared map that getProductKeySerials returns.
 * The strategy and verifier are memoized on first use, so the retry and ATR setters only take
 * effect if they run before the first verifier or strategy access.
 */
package com.elverel.domain.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.licensing.client.ILicensingClientLocalMachine;
import com.elverel.domain.licensing.client.IServerProductKeyService;
import com.elverel.domain.licensing.client.LicensingAdminReadOnlyBase;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.license.dll.AuthorizationToRunDto;
import com.elverel.license.dll.ByteArray;
import com.elverel.license.dll.Criteria;
import com.elverel.license.dll.License;
import com.elverel.license.dll.LicenseCachingVerifierPtr;
import com.elverel.license.dll.LicenseInfoPtr;
import com.elverel.license.dll.LicenseStateInfo;
import com.elverel.license.dll.NoLicenseException;
import com.elverel.license.dll.RegistrationFields;
import com.elverel.license.dll.StringArray;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class ServerProductKeyService extends LicensingAdminReadOnlyBase implements IServerProductKeyService
{
    /**
     * Instance logger, also passed into the native strategy and verifier factories so their setup
     * logs go to this class's category.
     */
    protected Logger m_logger = LoggerFactory.getLogger(ServerProductKeyService.class);

    /**
     * Injected by field after construction, so the suppliers built in the constructor read it
     * lazily inside their lambdas rather than at construction time.
     */
    @Autowired
    IAppConfig m_app;

    /**
     * The two criteria suppliers are not memoized in the production constructor, so each lookup
     * builds a fresh Criteria object.
     */
    protected final Supplier<Criteria> m_capacityCriteriaSupplier;
    protected final Supplier<Criteria> m_serverCriteriaSupplier;
    /**
     * The strategy and verifier suppliers are memoized, so the first get() fixes the flags they
     * read for the life of this instance.
     */
    protected final Supplier<VerifierStrategyWrapper> m_strategySupplier;
    protected final Supplier<LicenseCachingVerifierPtr> m_verifierSupplier;

    /**
     * Read when the memoized verifier is first built; changing it afterwards has no effect on the
     * existing verifier.
     */
    private boolean m_retryOnSetupEnabled = true;

    /**
     * Indicates whether the current licensing server is ATR aware.
     */
    private boolean m_atrReadEnabled = true;

    /**
     * Indicates whether current licensing server is capable of writing ATR.
     */
    private boolean m_atrWriteEnabled = false;

    /**
     * Static, so only the first successful getInfo call across all instances in the JVM logs the
     * license details.
     */
    private static volatile boolean s_logOnce = true;

    // Known registration fields, in the order in which they are returned.
    private static final List<String> REGISTRATION_FIELDS;
    static {
        // This list's order fixes the order of getFieldsForForm results; keys outside it are
        // ignored by both registration readers.
        List<String> tempList = new ArrayList<String>();
        tempList.add("first_name");
        tempList.add("last_name");
        tempList.add("email");
        tempList.add("company");
        tempList.add("title");
        tempList.add("department");
        tempList.add("industry");
        tempList.add("phone");
        tempList.add("city");
        tempList.add("state");
        tempList.add("zip");
        tempList.add("country");
        REGISTRATION_FIELDS = Collections.unmodifiableList(tempList);
    }

    /**
     * Maps serials of duplicate line items to the serial of their base line item.
     */
    private Map<String, String> m_productKeySerialsMapping;

    /**
     * Compares the string forms of the maintenance expirations, so the descending order is only
     * chronological if those strings sort lexicographically by date.
     */
    public static Comparator<ILicenseInfo> LicenseInfoMaintenanceComparator = new Comparator<ILicenseInfo>()
    {
        // Comparator to sort by license expirations in maintenance, descending order
        @Override
        public int compare(ILicenseInfo info1, ILicenseInfo info2)
        {
            return info2.getMaintenanceExpiration().toString().compareTo(info1.getMaintenanceExpiration().toString());
        }
    };

    /**
     * Same string-based comparison as above, ascending, used to pick the earliest-starting line
     * item.
     */
    public static Comparator<ILicenseInfo> LicenseInfoStartDateComparator = new Comparator<ILicenseInfo>()
    {
        // Comparator to sort by license start date, ascending order
        @Override
        public int compare(ILicenseInfo info1, ILicenseInfo info2)
        {
            return info1.getStartDate().toString().compareTo(info2.getStartDate().toString());
        }
    };

    /**
     * Only defines lambdas here; nothing calls the native factories until a supplier's get() runs,
     * which lets m_app be injected and the setters run first.
     */
    public ServerProductKeyService()
    {
        m_capacityCriteriaSupplier = () -> {
            return NativeLicenseFactory.createCapacityCriteria(m_app);
        };
        m_serverCriteriaSupplier = () -> {
            return NativeLicenseFactory.getServerCriteria(m_app);
        };
        m_strategySupplier = Suppliers.memoize(() -> {
            return NativeLicenseFactory.createVerifierStrategy(m_app, m_logger, m_atrReadEnabled, m_atrWriteEnabled);
        });
        // At this point the field still holds its initializer value, so this always logs true.
        m_logger.info("isRetryOnSetupEnabled() = " + m_retryOnSetupEnabled);
        Supplier<LicenseCachingVerifierPtr> cache = Suppliers.memoize(() -> {
            return NativeLicenseFactory.createCachingVerifier(m_app, m_logger, m_retryOnSetupEnabled, m_strategySupplier);
        });
        // The verifier supplier is always decorated to initialize the native thread.
        m_verifierSupplier = InitializeNativeThreadSupplier.decorate(cache);
    }

    /**
     * C'tor used for testing
     */
    @VisibleForTesting
    ServerProductKeyService(Supplier<Criteria> capacityCriteriaSupplier, Supplier<Criteria> serverCriteriaSupplier, Supplier<VerifierStrategyWrapper> strat,
            Supplier<LicenseCachingVerifierPtr> verSupplier)
    {
        m_capacityCriteriaSupplier = capacityCriteriaSupplier;
        m_serverCriteriaSupplier = serverCriteriaSupplier;
        m_strategySupplier = strat;
        m_verifierSupplier = verSupplier;
    }

    /**
     * Only effective before the first getVerifier call, because the memoized verifier reads the
     * flag once when it is built.
     */
    public void setRetryOnSetupEnabled(boolean retryOnSetupEnabled)
    {
        m_logger.debug("{} retry loop on verifier setup", retryOnSetupEnabled ? "Enabling" : "Disabling");
        this.m_retryOnSetupEnabled = retryOnSetupEnabled;
    }

    /**
     * Like the write flag below, this is captured when the memoized strategy is first built;
     * setting it later does not reach the strategy.
     */
    public void setATRReadEnabled(boolean atrReadEnabled)
    {
        m_logger.debug("Current licensing server is able to read ATR: {}", atrReadEnabled);
        this.m_atrReadEnabled = atrReadEnabled;
    }

    public void setATRWriteEnabled(boolean atrWriteEnabled)
    {
        m_logger.debug("Current licensing server is able to write ATR: {}", atrWriteEnabled);
        this.m_atrWriteEnabled = atrWriteEnabled;
    }

    private Criteria getCapacityCriteria()
    {
        return m_capacityCriteriaSupplier.get();
    }

    private Criteria getServerCriteria()
    {
        return m_serverCriteriaSupplier.get();
    }

    /**
     * The native core count is cast to int.
     */
    @Override
    public int machineCores()
    {
        return (int)getVerifier().DetectMachineCoreCount();
    }

    @Override
    public ILicenseInfo getLicenseInfo()
    {
        return new LicenseInfo(getInfo());
    }

    /**
     * Throws RuntimeException when the supplier yields null, and NoLicenseException when the
     * verifier still needs a license (after logging its state); otherwise returns the active
     * license from the current state.
     */
    private LicenseInfoPtr getInfo() throws NoLicenseException
    {
        final LicenseCachingVerifierPtr verifier = m_verifierSupplier.get();
        if (verifier == null)
        {
            throw new RuntimeException("getVerifier() is null");
        }

        // Logging before throwing means every failed call writes the verifier's license info,
        // while successful calls log it only once.
        if (verifier.NeedLicense())
        {
            verifier.LogLicenseInfo();
            throw new NoLicenseException();
        }

        if (s_logOnce)
        {
            verifier.LogLicenseInfo();
            s_logOnce = false;
        }

        return verifier.GetLicenseState().getActiveLicense();
    }

    @Override
    public boolean isOemLicense()
    {
        return getVerifier().IsOEMLicense();
    }

    @Override
    public boolean needValidLicense()
    {
        return getVerifier().NeedLicense();
    }

    /**
     * Get access to the full Strategy object.
     */
    private VerifierStrategyWrapper getStrategy()
    {
        return m_strategySupplier.get();
    }

    private LicenseCachingVerifierPtr getVerifier()
    {
        return m_verifierSupplier.get();
    }

    /**
     * Passes false so the state check in checkRegistration is skipped and the answer comes from
     * NeedsRegistration alone.
     */
    public boolean requestsRegistration()
    {
        return checkRegistration(false); // do not consider grace in the answer
    }

    /**
     * Filter duplicate java license info entries so that each base line item is only listed once.
     *
     * @param javaLicenseInfoList
     * @return the filtered licenses keyed by serial, or an empty map if the list is null
     */
    private Map<String, ILicenseInfo> lookupAndFilterDuplicates(List<ILicenseInfo> javaLicenseInfoList)
    {
        // On null the shared serial mapping is not rebuilt, so getProductKeySerials keeps the
        // result of the previous lookup.
        if (javaLicenseInfoList == null)
        {
            return ImmutableMap.of();
        }
        return filterDuplicateLicenseKeyBySerial(javaLicenseInfoList);
    }

    /**
     * Each call rebuilds m_productKeySerialsMapping, replacing whatever a previous capacity or
     * server lookup stored.
     */
    @Override
    public Map<String, ILicenseInfo> lookupCapacitiesAndFilterDuplicates()
    {
        return lookupAndFilterDuplicates(getStrategy().lookupAllServerOrAppTS(getCapacityCriteria()));
    }

    public Map<String, ILicenseInfo> lookupServersAndFilterDuplicates()
    {
        return lookupAndFilterDuplicates(getStrategy().lookupAllServerOrAppTS(getServerCriteria()));
    }

    /**
     * Keys are display values from extractLicenseKeyDisplayValue, so a lowercase serial returns
     * null, and so does a hidden line item's serial, which appears only in getProductKeySerials.
     */
    public ILicenseInfo lookupByProductKey(String serial)
    {
        Map<String, ILicenseInfo> entitlements = lookupCapacitiesAndFilterDuplicates();
        return entitlements.get(serial);
    }

    public void activate(String serial)
    {
        getVerifier().Activate(serial);
    }

    /**
     * Copies each request field into the native DTO; the sub-product and version lists must be
     * non-null because generateStringArray iterates them directly.
     */
    private AuthorizationToRunDto convertJavaToCPPAuthorizationToRunDTO(AuthorizationToRunDTO authorizationToRunDTO)
    {
        String deviceFingerprint = authorizationToRunDTO.getAuthorizationToRunRequest().getDeviceFingerprint();
        String product = authorizationToRunDTO.getAuthorizationToRunRequest().getProduct();
        Long requestedDurationMS = authorizationToRunDTO.getAuthorizationToRunRequest().getRequestedDurationMS();
        List<String> subProducts = authorizationToRunDTO.getAuthorizationToRunRequest().getSubProducts();
        StringArray subProductStringArray = generateStringArray(subProducts);

        List<String> versionPieces = authorizationToRunDTO.getAuthorizationToRunRequest().getVersionPieces();
        StringArray versionPieceStringArray = generateStringArray(versionPieces);

        long buildDate = authorizationToRunDTO.getAuthorizationToRunRequest().getBuildDate();
        String userId = authorizationToRunDTO.getUserLuid();
        String seatId = authorizationToRunDTO.getSeatId();
        String seatType = authorizationToRunDTO.getSeatType();

        AuthorizationToRunDto cppAuthorizationToRunDto = new AuthorizationToRunDto();
        cppAuthorizationToRunDto.setClientDeviceFingerprint(deviceFingerprint);
        cppAuthorizationToRunDto.setClientProduct(product);
        cppAuthorizationToRunDto.setClientSubProducts(subProductStringArray);

        cppAuthorizationToRunDto.setVersionPieces(versionPieceStringArray);
        cppAuthorizationToRunDto.setBuildDate(buildDate);

        cppAuthorizationToRunDto.setRequestedDurationMS(requestedDurationMS);

        cppAuthorizationToRunDto.setUserId(userId);
        cppAuthorizationToRunDto.setSeatId(seatId);
        cppAuthorizationToRunDto.setSeatType(seatType);

        return cppAuthorizationToRunDto;
    }

    /**
     * This api creates a native (C++) AuthorizationToRunDto object and calls the verifier's RequestATR
     */
    public AuthorizeToRunResult requestAuthorizationToRun(IAuthenticatedUser user, final String siteLuid, final Integer siteCreatorSeatCapacity,
            final AuthorizationToRunDTO authorizationToRunDTO)
    {
        m_logger.debug("AuthorizeToRunResult requestAuthorizationToRun(AuthorizationToRunDTO authorizationToRunDTO)");
        m_logger.debug("authorizationToRunDTO = " + authorizationToRunDTO);

        // Authority fields are set after conversion because their source depends on the online
        // setting read below.
        AuthorizationToRunDto cppAuthorizationToRunDto = convertJavaToCPPAuthorizationToRunDTO(authorizationToRunDTO);

        // Online, the authority is this server instance and site, authenticated with the shared secret;
        // otherwise the authority comes from the request.
        Boolean online = m_app.getBool("saas.enabled");
        if (online)
        {
            final String logicalServerInstanceId = m_app.getString("saas.logical_server_instance_id");
            // Defaults to "0" unless a positive capacity is given, e.g. 25 gives metadata
            // {"creatorSeats":"25"} while null or -1 gives "0"; the count is sent as a string.
            String maxCapacity = "0";
            if (siteCreatorSeatCapacity != null && siteCreatorSeatCapacity > 0)
            {
                maxCapacity = siteCreatorSeatCapacity.toString();
            }
            final JSONObject metadataJson = new JSONObject();
            metadataJson.put("creatorSeats", maxCapacity);
            cppAuthorizationToRunDto.setAuthorityType("trustedPartner");
            // The authority joins the instance id and site id with a semicolon, e.g.
            // "inst1;siteA".
            cppAuthorizationToRunDto.setAuthority(logicalServerInstanceId + ";" + siteLuid);
            cppAuthorizationToRunDto.setAuthoritySecret(m_app.getString("licensing.OnlineLicensingATRServiceSharedSecret"));
            cppAuthorizationToRunDto.setMetadata(metadataJson.toJSONString());
            m_logger.debug(
                    "Using requestAuthorizationToRun logicalServerInstanceId: " + logicalServerInstanceId + " ,siteLuid: " + siteLuid + " and siteCreatorSeatCapacity: " + maxCapacity);
        }
        else
        {
            // Offline, only type and authority are copied from the request; no secret or metadata
            // is set.
            cppAuthorizationToRunDto.setAuthorityType(authorizationToRunDTO.getAuthorityType());
            cppAuthorizationToRunDto.setAuthority(authorizationToRunDTO.getAuthority());
        }

        cppAuthorizationToRunDto.logAttributes();

        // The native byte vector is copied element by element into a Java array of the same length
        // before it is wrapped in the result.
        ByteArray atr = getVerifier().RequestATR(cppAuthorizationToRunDto);

        byte[] data = new byte[(int)atr.size()];
        for (int i = 0; i < (int)atr.size(); i++)
        {
            data[i] = atr.get(i).byteValue();
        }

        AuthorizeToRunResult atrResult = new AuthorizeToRunResult(data);
        return atrResult;
    }

    /**
     * Keeps list order when pushing into the native array.
     */
    private StringArray generateStringArray(List<String> stringValues)
    {
        StringArray valuesStringArray = new StringArray();
        for (String stringValue : stringValues)
        {
            valuesStringArray.push(stringValue);
        }
        return valuesStringArray;
    }

    public void returnLicense(String serial)
    {
        getVerifier().Return(serial);
    }

    public void resyncLicenses()
    {
        getVerifier().ResyncAll();
    }

    /**
     * Activate a new trial license.
     */
    public void activateTrial()
    {
        getVerifier().ActivateTrial();
    }

    @Override
    public boolean isTrial()
    {
        return getVerifier().IsTrial();
    }

    /**
     * getInfo throws when no license is held, so the RegFormNone fallback is reached only if the
     * active license pointer is null.
     */
    public String getRegistrationForm()
    {
        LicenseInfoPtr lic = getInfo();
        if (lic != null)
        {
            return lic.GetRegForm();
        }
        return License.getRegFormNone();
    }

    /**
     * The order of the returned list follows the order of REGISTRATION_FIELDS.
     *
     * @return A List of (some subset of) REGISTRATION_FIELDS.
     */
    public List<String> getFieldsForForm()
    {
        // Filters the form's fields through REGISTRATION_FIELDS, so the result keeps that list's
        // order and drops unknown keys.
        ArrayList<String> ret = new ArrayList<String>();
        String regForm = getRegistrationForm();
        RegistrationFields fields = License.GetFieldsForForm(regForm);
        for (String key : REGISTRATION_FIELDS)
        {
            if (fields.HasKey(key))
            {
                ret.add(key);
            }
        }
        return ret;
    }

    public Map<String, String> getLastRegistrationInfo()
    {

        // A HashMap, so unlike getFieldsForForm the known fields come back in no fixed order.
        Map<String, String> ret = new HashMap<String, String>();
        RegistrationFields fields = getVerifier().GetLastRegistrationInfo();
        for (String key : REGISTRATION_FIELDS)
        {
            if (fields.HasKey(key))
            {
                ret.put(key, fields.GetValue(key));
            }
        }
        return ret;
    }

    /**
     * All given keys are passed to the native registration, including keys outside
     * REGISTRATION_FIELDS; getInfo throws NoLicenseException first if there is no active license.
     */
    public void register(Map<String, String> fields)
    {
        RegistrationFields regFields = new RegistrationFields();
        for (String key : fields.keySet())
        {
            regFields.SetValue(key, fields.get(key));
        }
        m_logger.debug("Before call to Verifier::Register");
        getVerifier().Register(getInfo(), regFields);
        m_logger.debug("After call to Verifier::Register");
    }

    public void registerExternalProduct(String productUuid, String productName, String productVersion)
    {
        // Requires an active license for the same reason as register.
        getVerifier().RegisterExternalProduct(getInfo(), productUuid, productName, productVersion);
    }

    public boolean processOfflineActivationResponse(String request)
    {
        return getVerifier().ProcessOfflineActivationResponse(request);
    }

    public boolean processASRActivationResponse()
    {
        return getVerifier().ActivateOEMLicense();
    }

    public void processOfflineReturnResponse(String request)
    {
        getVerifier().ProcessOfflineReturnResponse(request);
    }

    public String generateOfflineActivationRequest(String serialNumber)
    {
        return getVerifier().GenerateOfflineActivationRequest(serialNumber);
    }

    public String generateOfflineReturnRequest(String serialNumber)
    {
        return getVerifier().GenerateOfflineReturnRequest(serialNumber);
    }

    /**
     * Returns this instance as the local-machine client.
     */
    protected ILicensingClientLocalMachine getLicensingClientLocalMachine()
    {
        return this;
    }

    /**
     * Result of classifying one entitlement's line items after the maintenance sort; each value
     * selects one display rule in filterDuplicateLicenseKeyBySerialHelper.
     */
    private enum EntitlementStatus
    {
        LatestLineItemAlreadyStarted,
        LatestLineItemFutureStartDateSubscription,
        LatestLineItemFutureStartDatePerpetualAndUsl,
        AllLineItemFutureStartDateSubscription,
        NoStartedNonBaseLineItemPerpetualAndUsl,
    }

    /**
     * Takes today's local calendar date at noon and labels it UTC, formatted as
     * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; start dates are compared against this string
     * lexicographically, so a start on today counts as started only if its string sorts at or
     * before the noon timestamp.
     */
    private String getTodayDate()
    {
        LocalDateTime todayLocalDateTime = LocalDate.now().atTime(12, 00);
        ZonedDateTime todayUTC = ZonedDateTime.of(todayLocalDateTime, ZoneOffset.UTC);
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        return todayUTC.format(DateTimeFormatter.ofPattern(pattern));
    }

    /***
     * Checks whether any of the given licenses has already started.
     *
     * @param licenseInfoList
     *            licenses to check
     * @return true if at least one license has a start date that is not in the future, otherwise false
     */
    private boolean findNonFutureStartDateLineItem(List<ILicenseInfo> licenseInfoList)
    {
        // An empty list gives false, which the permanent-base branch relies on when the
        // entitlement has only its base item.
        String today = getTodayDate();
        return licenseInfoList.stream().anyMatch(n -> n.getStartDate().toString().compareTo(today) <= 0);
    }

    /***
     * Determines the start date status of an entitlement's line items.
     *
     * @param licenseInfoList
     *            licenses sorted expirationMaintenance desc order where the get(size - 1) is the base by convention.
     * @return LatestLineItemAlreadyStarted if get(0) has already started; otherwise a status depending on whether the base is
     *         permanent and whether any (non-base, for a permanent base) line item has already started
     */
    private EntitlementStatus getEntitlementStatusAfterMaintenanceSort(List<ILicenseInfo> licenseInfoList)
    {
        // Precondition: the list is non-empty and already sorted by
        // LicenseInfoMaintenanceComparator, so index 0 has the latest maintenance expiry and the
        // last index is treated as the base.
        EntitlementStatus status = EntitlementStatus.LatestLineItemAlreadyStarted;
        String today = getTodayDate();
        // latest license is already started
        if (licenseInfoList.get(0).getStartDate().toString().compareTo(today) <= 0)
        {
            return status;
        }
        else
        {
            // check to see if the BASE is perpetual this would indicate perpetual Core + USL lineitems intermixed
            ILicenseInfo baseLicenseInfo = licenseInfoList.get(licenseInfoList.size() - 1);
            if (baseLicenseInfo.isPermanent())
            {
                // Excludes the base, so a single permanent item with a future start yields
                // NoStartedNonBaseLineItemPerpetualAndUsl, which the helper handles with its size
                // check.
                boolean findCurrentLineItem = findNonFutureStartDateLineItem(licenseInfoList.subList(0, licenseInfoList.size() - 1));
                return findCurrentLineItem ? EntitlementStatus.LatestLineItemFutureStartDatePerpetualAndUsl
                        : EntitlementStatus.NoStartedNonBaseLineItemPerpetualAndUsl;
            }
            else
            {
                // all are subscriptions; either one has already started or all are in the future
                boolean findCurrentLineItem = findNonFutureStartDateLineItem(licenseInfoList);
                return findCurrentLineItem ? EntitlementStatus.LatestLineItemFutureStartDateSubscription
                        : EntitlementStatus.AllLineItemFutureStartDateSubscription;
            }
        }
    }

    /**
     * Sorts the caller's list in place, then adds display entries to the returned map and hidden
     * serials to m_productKeySerialsMapping, which must already exist; duplicate display values
     * within one entitlement overwrite earlier entries.
     */
    private Map<String, ILicenseInfo> filterDuplicateLicenseKeyBySerialHelper(List<ILicenseInfo> licenses)
    {
        Map<String, ILicenseInfo> result = new HashMap<String, ILicenseInfo>();
        licenses.sort(LicenseInfoMaintenanceComparator);
        EntitlementStatus status = getEntitlementStatusAfterMaintenanceSort(licenses);

        String today = getTodayDate();
        // The base serial is the key under which the chosen current line item is shown in most
        // cases.
        String minSerial = extractLicenseKeyDisplayValue(licenses.get(licenses.size() - 1));
        m_logger.debug("Entitlement base line item serial: " + minSerial + ", start date status: " + status);
        switch (status)
        {
            // Example with A latest, B, C base and A started: result {C: A} and mapping {A to C, B
            // to C}; the base C itself is neither shown under its own serial nor mapped.
            case LatestLineItemAlreadyStarted:
            {
                // the latest line item is shown under the base serial
                result.put(minSerial, licenses.get(0));
                // now add in any lower item serials that mapped to base that should not be displayed on the grid
                for (int i = 0; i < licenses.size() - 1; i++)
                {
                    String serial = extractLicenseKeyDisplayValue(licenses.get(i));
                    m_productKeySerialsMapping.put(serial, minSerial);
                }
                break;
            }
            // Example with A future, B started, C base: result {A: A, C: B} and no mapping,
            // because the final loop starts at index 2 and stops before the base.
            case LatestLineItemFutureStartDateSubscription:
            {
                // show each future dated line item on its own, then the first started one under the base serial
                int index = 0;
                // Ends because this status means at least one item in the list has already
                // started, so index stays within bounds.
                while (licenses.get(index).getStartDate().toString().compareTo(today) > 0)
                {
                    ILicenseInfo license = licenses.get(index);
                    String serial = extractLicenseKeyDisplayValue(license);
                    result.put(serial, license);
                    index++;
                }
                result.put(minSerial, licenses.get(index));

                for (int i = index + 1; i < licenses.size() - 1; i++)
                {
                    String serial = extractLicenseKeyDisplayValue(licenses.get(i));
                    m_productKeySerialsMapping.put(serial, minSerial);
                }
                break;
            }
            // No serials are mapped here, so every line item, base included, is shown under its
            // own display value.
            case AllLineItemFutureStartDateSubscription: // all line items have a future start date
            {
                // show all future start dated line items.
                for (ILicenseInfo licenseInfo : licenses)
                {
                    String serial = extractLicenseKeyDisplayValue(licenseInfo);
                    result.put(serial, licenseInfo);
                }
                break;
            }
            // Every non-base serial is mapped to the base even if it is also shown; the base's own
            // record is not shown, only the first started non-base item in maintenance order.
            case LatestLineItemFutureStartDatePerpetualAndUsl: // eternal and future
            {
                // the first already started non-base line item is shown under the base serial
                boolean foundAlreadyStartedLicense = false;
                for (int i = 0; i < licenses.size() - 1; i++)
                {
                    ILicenseInfo licenseInfo = licenses.get(i);
                    String serial = extractLicenseKeyDisplayValue(licenseInfo);
                    m_productKeySerialsMapping.put(serial, minSerial);
                    // The flag keeps the first match, so later started items do not replace it
                    // under the base serial.
                    if (!foundAlreadyStartedLicense && licenseInfo.getStartDate().toString().compareTo(today) <= 0)
                    {
                        result.put(minSerial, licenseInfo);
                        foundAlreadyStartedLicense = true;
                    }
                }
                break;
            }
            case NoStartedNonBaseLineItemPerpetualAndUsl: // eternal Core and one or more with future start dated USL
                // show the non-base line item with the earliest startDate
            {
                // A single permanent item with a future start is shown under its own serial, which
                // is also the base serial.
                if (licenses.size() < 2)
                {
                    result.put(minSerial, licenses.get(0));
                    break;
                }
                for (int i = 0; i < licenses.size() - 1; i++)
                {
                    String serial = extractLicenseKeyDisplayValue(licenses.get(i));
                    m_productKeySerialsMapping.put(serial, minSerial);
                }
                // Copies the sublist before sorting so the maintenance-ordered list is not
                // reordered again.
                List<ILicenseInfo> licenseInfoListByStartDateWithoutBase = new ArrayList<ILicenseInfo>(licenses.subList(0, licenses.size() - 1));
                licenseInfoListByStartDateWithoutBase.sort(LicenseInfoStartDateComparator); // sort by earliest startDate
                result.put(minSerial, licenseInfoListByStartDateWithoutBase.get(0));
                break;
            }
        }

        return result;
    }

    /**
     * Groups the capacities by entitlement and keeps one entry per base line item; serials of hidden line items
     * are recorded in m_productKeySerialsMapping.
     *
     * @param allCapacities the capacities to look for base licenses with supersedes
     */
    private Map<String, ILicenseInfo> filterDuplicateLicenseKeyBySerial(List<ILicenseInfo> allCapacities)
    {
        m_productKeySerialsMapping = new HashMap<String, String>();
        Map<String, List<ILicenseInfo>> entitlements = new HashMap<String, List<ILicenseInfo>>();
        Map<String, ILicenseInfo> result = new HashMap<String, ILicenseInfo>();

        for (ILicenseInfo licenseInfo : allCapacities)
        {
            // Falls back from EntitlementID to fulfillment id and then to TRIALVER, using the
            // first non-empty one as the grouping key.
            String entitlementId = licenseInfo.getAttribute("EntitlementID");
            if (entitlementId.length() == 0)
            {
                entitlementId = licenseInfo.getFulfillmentID();
            }
            if (entitlementId.length() == 0)
            {
                entitlementId = licenseInfo.getAttribute("TRIALVER");
            }

            if (!entitlements.containsKey(entitlementId))
            {
                entitlements.put(entitlementId, new ArrayList<ILicenseInfo>());
            }
            entitlements.get(entitlementId).add(licenseInfo);
        }

        for (String entitlementId : entitlements.keySet())
        {
            List<ILicenseInfo> licenseInfoList = entitlements.get(entitlementId);
            Map<String, ILicenseInfo> filteredLicenses = filterDuplicateLicenseKeyBySerialHelper(licenseInfoList);
            result.putAll(filteredLicenses);
        }
        return result;
    }

    /**
     * Uppercases the serial when present, otherwise a non-blank activation id, otherwise returns
     * the literal "trial"; e.g. serial "ab-12" becomes "AB-12".
     */
    String extractLicenseKeyDisplayValue(ILicenseInfo licenseInfo)
    {
        return licenseInfo.getSerial().length() != 0 ? licenseInfo.getSerial().toUpperCase()
                : !StringUtils.isBlank(licenseInfo.getActivationId()) ? licenseInfo.getActivationId().toUpperCase() : "trial";
    }

    /**
     * @param considerGrace
     *            if considerGrace is true then if we are in the grace period do not return true
     */
    private boolean checkRegistration(boolean considerGrace)
    {
        // The state is only checked when considerGrace is true; a state code of 3 then returns
        // false without asking the verifier.
        LicenseStateInfo licenseState = getVerifier().GetLicenseState();
        if (considerGrace && licenseState.getState() == 3)
        {
            return false;
        }
        return getVerifier().NeedsRegistration();
    }

    public IEntitlementLicenseInfo getEntitlementLicenseInfo(String serial, ILicenseInfo licenseInfo)
    {
        return EntitlementLicenseInfo.EntitlementLicenseInfoFactory.getEntitlementLicenseInfo(serial, licenseInfo);
    }

    /**
     * Returns the live map from the last successful lookup, null before any lookup, and replaced
     * by the next capacity or server lookup.
     */
    public Map<String, String> getProductKeySerials()
    {
        return m_productKeySerialsMapping;
    }
}
