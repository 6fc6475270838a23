/*
 * Decides whether this server node is licensed and answers licensing questions for the rest of the
 * server. After Spring injection, initialize records which worker hosts run licensed processes,
 * this host's identity and whether it is the configured license server, then obtains the read-only
 * licensing client that most queries go through. checkLicenseWithRetry drives a Failsafe retry
 * loop around LicenseChecker, which checks the core-licensing database, works out which core types
 * this node prefers from its running processes, and acquires or refreshes a core allocation
 * through ICoreLicenseService. The result is kept in a static flag shared by all instances, and
 * any query that finds no valid license also clears it. Other methods read capability flags,
 * capacities and feature-flag gates, and forward login-based authorization requests.
 */
package com.elverel.domain.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Ints;
import com.newrelic.api.agent.Trace;
import com.tableau.core.config.IAppConfig;
import com.elverel.config.ComponentConfiguration;
import com.elverel.core.FeatureFlags;
import com.elverel.core.configuration.IWorkerIdentityService;
import com.elverel.domain.backgroundjobs.BackgroundJobNodeRole;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.featureservice.IOnlineFeatureService;
import com.elverel.domain.licensing.client.ILicensingClientFactory;
import com.elverel.domain.licensing.client.ILicensingClientLblm;
import com.elverel.domain.licensing.client.ILicensingClientLocalMachine;
import com.elverel.domain.licensing.client.ILicensingClientReadOnly;
import com.elverel.domain.licensing.client.ILicensingClientRegistration;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.license.dll.License;
import com.elverel.license.dll.NoLicenseException;
import com.elverel.nativeapi.dll.NativeApi;
import com.elverel.nativeapi.dll.StringOptionTable;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.PersistenceException;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("serverLicenseService")
public class ServerLicenseServiceImpl
    implements IServerLicenseService
{
    private final Logger m_logger = LoggerFactory.getLogger(ServerLicenseServiceImpl.class);

    /**
     * Pause before each repeated core-allocation attempt in acquireCoreLicense. With RETRY_LIMIT
     * of 3, a persistent unclassified database failure costs four attempts and three 10 s sleeps
     * before the error is thrown.
     */
    private static final long RETRY_WAIT_PERIOD = 10000; // 10 sec
    private static final int RETRY_LIMIT = 3;

    /**
     * Backoff settings for checkLicenseWithRetry, read by SleepPolicy: the first wait is 10 s,
     * each later wait is 1 + 0.3 = 1.3 times longer, and the cap is 60 s, so waits run 10 s, 13 s,
     * 16.9 s, 21.97 s, 28.561 s and so on until they reach 60 s.
     */
    private static final int LICENSING_WAIT_START_IN_SECONDS = 10;
    private static final int LICENSING_WAIT_MAX_IN_SECONDS = 60;
    private static final double LICENSING_RETRY_TIME_MULTIPLIER = 0.3;

    /**
     * Millisecond values held as int: 3 days is 259,200,000 ms and 5 minutes is 300,000 ms, both
     * well inside int range. periodicCoreRefresh adds the chosen one to the last refresh time.
     */
    private static final Integer CORE_REFRESH_DELAY_LICENSED = 3 * 24 * 60 * 60 * 1000; // 3 days
    private static final Integer CORE_REFRESH_DELAY_UNLICENSED = 5 * 60 * 1000;         // 5 minutes while unlicensed

    /**
     * Configuration keys read through m_app. The two duration values are in seconds and are
     * multiplied by 1000 wherever they are used as millisecond limits.
     */
    private static final String MAX_REQUEST_DURATION_S = "licensing.login_based_license_management.max_requested_duration_seconds";
    private static final String DEFAULT_REQUEST_DURATION_S = "licensing.login_based_license_management.default_requested_duration_seconds";
    private static final String LOGIN_BASED_LICENSE_MANAGEMENT_ENABLED = "licensing.login_based_license_management.enabled";
    /**
     * A requested duration equal to this means the client gave no preference. Comparing it with a
     * long unboxes and widens it, so the test is numeric rather than by reference.
     */
    private static final Integer CLIENT_DURATION_NO_PREFERENCE = 0;

    /**
     * The only product names getPowerToolsLicenseInfo accepts. Any other name is rejected with
     * IllegalArgumentException before the permission check runs.
     */
    private static final String POWER_TOOLS_SERVER_PRODUCT_NAME = "Server Monitoring";
    private static final String POWER_TOOLS_DEPLOYMENT_PRODUCT_NAME = "Power Tools Deployment";

    /**
     * Time of the last successful core refresh or acquisition. It starts at construction time, so
     * the first periodic refresh waits a full delay instead of running at once.
     */
    private AtomicReference<Date> m_lastRefreshTime = new AtomicReference<Date>(new Date());
    /**
     * Set once in initialize from hasLicenseService. Only the license server may wipe all
     * allocations and retry in checkLicense, and the single-machine restriction in
     * acquireCoreLicense applies only to the other hosts.
     */
    private AtomicBoolean m_isLicenseServer = new AtomicBoolean();
    /**
     * Holds the value of getThisHost, set in initialize. It is the key passed to the core license
     * service for this node's allocation, refresh and validation.
     */
    private AtomicReference<String> m_machineIp = new AtomicReference<String>();
    /**
     * Unmodifiable list built once in initialize and passed to database validation. It is not
     * rebuilt if configuration changes later.
     */
    private List<String> m_workerHostsWithLicensing;

    /**
     * Not injected: initialize fetches it from the factory, so it is null until initialize or the
     * test setter has run, and every getLicenseInfo and needValidLicense call depends on it.
     */
    private ILicensingClientReadOnly m_licensingClientReadOnly;

    @Autowired
    private ILicensingClientFactory m_licensingClientFactory;
    @Autowired
    private ILicensingClientLblm m_licensingClientLblm;
    @Autowired
    private ILicensingClientRegistration m_licensingClientRegistration;
    @Autowired
    private ILicensingClientLocalMachine m_licensingClientLocalMachine;

    @Autowired
    private ICoreLicenseService m_coreLicenseService;

    @Autowired
    private IWorkerIdentityService m_workerIdentityService;

    @Autowired
    private ISiteService m_siteService;

    @Autowired
    private IAppConfig m_app;

    @Autowired
    private IOnlineFeatureService m_onlineFeatureService;

    /**
     * Explorer capacity is the sum of three license counts. Adding in long and then saturating
     * avoids int overflow: 2,000,000,000 + 200,000,000 + 0 gives 2,200,000,000, which clamps to
     * 2,147,483,647.
     */
    private static int getNumberOfInteractorLicensesCombined(ILicenseInfo info)
    {
        return Ints.saturatedCast((long) info.getLicensedTierInteractorUsers() + info.getLicensedInteractors() + info.getLicensedViewers());
    }

    // static so that the licensed state is shared between all instances of this service
    private static AtomicBoolean s_isLicensed = new AtomicBoolean(false);

    /**
     * Both are set by the test constructor, so tests can shorten retry waits and replace the whole
     * license check.
     */
    private final ISleepPolicy m_sleepPolicy;
    private final ILicenseChecker m_licenseChecker;
    /**
     * The default LicenseChecker is an inner class, so it calls back into this instance's methods
     * and their injected services.
     */
    public ServerLicenseServiceImpl() {
        m_sleepPolicy = new SleepPolicy();
        m_licenseChecker = new LicenseChecker();
    }

    @VisibleForTesting
    ServerLicenseServiceImpl(ISleepPolicy sleepPolicy, ILicenseChecker licenseChecker) {
        m_sleepPolicy = sleepPolicy;
        m_licenseChecker = licenseChecker;
    }

    /**
     * Order matters: the host list and host identity are in place before hasLicenseService
     * compares hosts, and the read-only client is fetched last. Outside tests, nothing else sets
     * that client.
     */
    @PostConstruct
    void initialize()
    {
        // A host's position in getAllHosts maps to the worker<i>. configuration prefix, so this
        // list keeps that order.
        m_workerHostsWithLicensing = getHostsWithLicensing();
        m_logger.debug("Workers required to be licensed: " + StringUtils.join(m_workerHostsWithLicensing, ' '));

        m_machineIp.set(m_workerIdentityService.getThisHost());
        m_isLicenseServer.set(hasLicenseService());
        m_licensingClientReadOnly = m_licensingClientFactory.getClientReadOnlyInstance();
    }

    /**
     * Test hooks that swap a client after construction, bypassing the factory and injection.
     */
    @VisibleForTesting
    void setLicensingClientReadOnly(ILicensingClientReadOnly licensingClientReadOnly) {
        m_licensingClientReadOnly = licensingClientReadOnly;
    }

    @VisibleForTesting
    void setLicensingClientLblm(ILicensingClientLblm licensingClientLblm) {
        m_licensingClientLblm = licensingClientLblm;
    }

    @VisibleForTesting
    void setLicensingClientRegistration(ILicensingClientRegistration licensingClientRegistration) {
        m_licensingClientRegistration = licensingClientRegistration;
    }

    @VisibleForTesting
    void setLicensingClientLocalMachine(ILicensingClientLocalMachine licensingClientLocalMachine) {
        m_licensingClientLocalMachine = licensingClientLocalMachine;
    }

    /**
     * Copies every string property, including defaults visible through stringPropertyNames, into
     * the native option table. Entries whose value comes back null are skipped rather than stored.
     */
    private static StringOptionTable convertToStringOptionTable(Properties props)
    {
        StringOptionTable ops = new StringOptionTable();
        for (String key : props.stringPropertyNames())
        {
            String value = props.getProperty(key, null);
            if (value == null)
            {
                continue; // something has gone very very very wrong (note that nulls are not allowed as keys or values in Properties or HashMap)
            }
            ops.put(key, value);
        }

        return ops;
    }

    /**
     * Hands all application properties to the native layer's ServerInit, so native code receives
     * the same options as this process.
     */
    public void initializeForCheckLicense()
    {
        // Initialize the native API with the server options
        NativeApi.ServerInit(convertToStringOptionTable(m_app.getAllProperties()));
    }

    /**
     * Finds the worker hosts that run at least one process requiring a license.
     * @return filtered list of hosts (unmodifiable).
     */
    List<String> getHostsWithLicensing()
    {
        List<String> hostsNeedLicensing = new ArrayList<>();
        List<String> hosts = m_workerIdentityService.getAllHosts();
        // all worker processes need to be licensed. Therefore must determine if this worker
        // is running any process (reporting server, backgrounder) that needs a license
        for (int i = 0; i < hosts.size(); ++i)
        {
            String host = hosts.get(i);
            // A host's list position is its worker index. For example, with hosts [a, b] and only
            // worker1.<configName>.procs above zero for some licensed component, only b is kept.
            if (workerRequiresLicense(i))
            {
                hostsNeedLicensing.add(host);
            }
        }

        // Wrapped as unmodifiable, so callers cannot change the list that initialize stores.
        return Collections.unmodifiableList(hostsNeedLicensing);
    }

    private boolean workerRequiresLicense(int workerIndex)
    {
        // Builds prefixes such as worker0.; getProcessesWithLicensing appends the component's
        // config name and a .procs or .enabled suffix.
        String workerPrefix = "worker" + workerIndex + ".";
        return !getProcessesWithLicensing(workerPrefix).isEmpty();
    }

    private Set<ComponentConfiguration> getProcessesWithLicensing(String workerPrefix)
    {
        Set<ComponentConfiguration> processesWithLicensing = new HashSet<>();

        // Scans the fixed licensed-component list. A PROCS component counts when the worker's
        // process count is above zero, and an ENABLED component counts when its enabled flag is
        // true. Any other config type is never counted.
        for (ComponentConfiguration component : COMPONENTS_WITH_LICENSING)
        {
            if (component.getConfigType() == ComponentConfiguration.ConfigType.PROCS)
            {
                if (m_app.getInt(workerPrefix + component.getConfigName() + ".procs") > 0)
                {
                    processesWithLicensing.add(component);
                }
            }
            else if (component.getConfigType() == ComponentConfiguration.ConfigType.ENABLED)
            {
                if (m_app.getBool(workerPrefix + component.getConfigName() + ".enabled"))
                {
                    processesWithLicensing.add(component);
                }
            }
        }

        // Logged at info on every scan, which runs once per host in initialize and again each time
        // getMinimumCoreType runs.
        m_logger.info(String.format("Found licensed processes: %s", processesWithLicensing));
        return processesWithLicensing;
    }

    /**
     * Derives the minimum type of cores required by services on the current node. If services on the node consume different core
     * types, the "default" order of preference is prioritize regular cores. Examples:
     *
     * <ul>
     * <li>A node with only Hyper  &rarr; CoreType.PREP
     * <li>A node with only VizPortal  &rarr; CoreType.REGULAR
     * <li>A node with only VizQL + DataServer  &rarr; CoreType.REGULAR
     * <li>A node with DataServer + Hyper + VizQL + VizPortal + Backgrounder  &rarr; CoreType.REGULAR
     * </ul>
     *
     * @return the minimum core type required by services on the current node, null if the node requires no cores
     */
    private CoreType getMinimumCoreType()
    {
        // This host's worker index is its position in getAllHosts. indexOf gives -1 when this host
        // is absent, which produces the prefix worker-1.
        int workerIndex = m_workerIdentityService.getAllHosts().indexOf(m_workerIdentityService.getThisHost());
        String workerPrefix = "worker" + workerIndex + ".";
        Set<ComponentConfiguration> processesWithLicensing = getProcessesWithLicensing(workerPrefix);

        // No licensed process on this node means no core type. computeCoreTypePreferenceOrder
        // turns that null into an exception.
        if (processesWithLicensing.isEmpty())
        {
            return null;
        }
        else
        {
            // PREP is chosen only when every licensed process has a supplier that returns true. A
            // component with no entry in m_componentsWithPrepLicensing (DATASERVER, VIZPORTAL,
            // VIZQLSERVER) forces REGULAR: Hyper alone gives PREP, and Hyper plus VizPortal gives
            // REGULAR. allMatch stops at the first false, so the debug line names only the first
            // blocking service.
            boolean nodeCanUsePrepCores = processesWithLicensing.stream().allMatch(component -> {
                boolean componentCanUsePrepCores = m_componentsWithPrepLicensing.containsKey(component)
                    && m_componentsWithPrepLicensing.get(component).getAsBoolean();

                if (!componentCanUsePrepCores)
                {
                    m_logger.debug(String.format("Current node requires REGULAR cores due to service %s", component.getServiceName()));
                }
                return componentCanUsePrepCores;
            });

            return nodeCanUsePrepCores ? CoreType.PREP : CoreType.REGULAR;
        }
    }

    /**
     * Computes the appropriate ordering of {@link CoreType}s determined by the services running on the node. For example:
     *
     * <ol>
     * <li> If the node only runs Hyper and it has both PREP and REGULAR core allocations, a PREP core will preferentially be
     * consumed over a REGULAR one
     * <li> If the node runs both Hyper and Vizportal, the REGULAR core will preferentially be consumed over PREP
     * </ol>
     *
     * @return the CoreType order of preference
     * @throws TableauRuntimeException if current worker does not require licensing
     */
    private Collection<CoreType> computeCoreTypePreferenceOrder()
    {
        // The result is logged before the null test, so a node without licensed processes logs
        // null here just before throwing.
        final CoreType thisHostMinCoreType = getMinimumCoreType();
        m_logger.info(String.format("The current node requires at least %s cores", thisHostMinCoreType));
        if (thisHostMinCoreType == null)
        {
            String thisHost = m_workerIdentityService.getThisHost();
            throw new TableauRuntimeException(
                    String.format("Core type preference order computed for worker that does not require licensing: %s", thisHost),
                    new ServerStatusInfo(new TableauErrorCode(129007846), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
        }
        else
        {
            // The preference collection is chosen from the minimum core type alone and is passed
            // unchanged to allocation checks and acquisition.
            Collection<CoreType> coreTypePreferenceOrder = thisHostMinCoreType == CoreType.PREP
                    ? ServiceResourceCorePreferences.PREP
                    : ServiceResourceCorePreferences.GENERIC;
            return coreTypePreferenceOrder;
        }
    }

    boolean hasLicenseService()
    {
        // True only when the configured license.server names this host, compared
        // case-insensitively. A missing setting gives false.
        String licenseServer = m_app.getString("license.server");
        String thisMachine = m_workerIdentityService.getThisHost();

        if (licenseServer != null && licenseServer.toLowerCase().equals(thisMachine.toLowerCase()))
        {
            return true;
        }
        return false;
    }

    /**
     * Throttled refresh of this node's core allocation, run from needLicense when a core license
     * exists. For example, if the license is valid and the last refresh was at time T, the next
     * refresh runs on the first call at or after T + 259,200,000 ms. With no valid license, the
     * step is 300,000 ms.
     */
    private void periodicCoreRefresh()
    {
        boolean done = false;

        if (m_lastRefreshTime.get() != null ) {
            Date now = new Date();
            // refresh every 3 days while licensed, more often while unlicensed
            int delay = needValidLicense() ?  CORE_REFRESH_DELAY_UNLICENSED : CORE_REFRESH_DELAY_LICENSED;
            Date nextRefresh = new Date(m_lastRefreshTime.get().getTime() + delay);
            // Logged at warn on every call, including calls that return early.
            m_logger.warn(String.format("periodicCoreRefresh delay:%ds next refresh: %s", delay/1000, nextRefresh.toString()));

            // Before the next refresh time nothing is done, and the timestamp stays unchanged.
            if (now.before(nextRefresh)) {
                return;
            }
        }

        // A failed refresh leaves the old timestamp, so the next call is still past due and tries
        // again at once.
        try {
            m_coreLicenseService.refreshLicense(m_machineIp.get());
            done = true;
        }
        catch (Exception ex) {
            m_logger.error("Unable to refreshLicense - will try again", ex);
        }
        if (done) {
            m_lastRefreshTime.set(new Date());
        }
    }

    /*
     * If the license is valid, return false.
     * If a new license is needed, return true.
     */
    @Override
    public boolean needLicense() {
        // Throws TableauRuntimeException when this node runs no licensed process, so only licensed
        // nodes reach the license check.
        Collection<CoreType> coreTypePreferenceOrder = computeCoreTypePreferenceOrder();
            m_logger.info(String.format("Checking for license using core type preference order: %s", coreTypePreferenceOrder));
        // The check runs first and sets the shared licensed flag. The refresh afterwards does not
        // change the returned value.
        boolean needLicense = checkLicense(coreTypePreferenceOrder);
        if (hasAnyCoreLicense()) {
            periodicCoreRefresh();
        }
        return needLicense;
    }

    /**
     * Method which validates that all rows in the database are unambiguous.
     */
    @VisibleForTesting
    void validateLicenseDatabase()
    {
        try
        {
            // Nodes without any core license skip database validation entirely.
            if (hasAnyCoreLicense())
            {
                // Passes licensed regular and prep-core capacity, this machine's core count, this
                // host and the licensed host list. Both capacity reads return 0 when no valid
                // license exists.
                m_coreLicenseService.validateLicenseDatabase(
                        capacityCores(), capacityPrepCores(), machineCores(), m_machineIp.get(), m_workerHostsWithLicensing);
            }
        }
        catch (RuntimeException e)
        {
            m_logger.warn("Error validating database: ", e);
            // Database errors are reclassified into core-licensing exceptions, so the retry policy
            // in checkLicenseWithRetry can separate retried failures from final ones.
            throw convertToRuntimeException(e);
        }
    }

    /*
     * If the license is valid, return false.
     * If a new license is needed, return true.
     */
    private boolean checkLicense(Collection<CoreType> coreTypePreferenceOrder) {
        // No valid license means unlicensed. A core license with a valid allocation for this host
        // means licensed. Otherwise acquisition runs, and on the license server a failed
        // acquisition is followed by removing every allocation and trying once more. A license
        // with no core or prep-core capacity counts as licensed without any allocation.
        boolean unlicensed = false;
        try
        {
            if (needValidLicense()) {
                unlicensed = true;
            }
            else if (hasAnyCoreLicense()) {
                if (!m_coreLicenseService.hasValidCoreAllocation(m_machineIp.get(), coreTypePreferenceOrder)) {
                    boolean hasLicense = acquireCoreLicense(coreTypePreferenceOrder);
                    if (!hasLicense && m_isLicenseServer.get())
                    {
                        // Only the license server clears all allocations, which frees cores held
                        // by other hosts before its second attempt.
                        m_coreLicenseService.removeAllLicenses();
                        hasLicense = acquireCoreLicense(coreTypePreferenceOrder);
                    }
                    if (!hasLicense) {
                        unlicensed = true;
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            // An interrupted sleep in acquireCoreLicense counts as unlicensed instead of
            // propagating.
            unlicensed = true;
        }
        catch (RuntimeException ex) {
            m_logger.warn("Error checking license: ", ex);
            throw convertToRuntimeException(ex);
        }
        // Reached only when no RuntimeException escaped. The shared flag is then set from the
        // result, to true as well as to false.
        setLicensed(!unlicensed);

        // True if needs license.
        return unlicensed;
    }

    private int machineCores()
    {
        // Core count of the local machine, sent with each acquisition and validation.
        return m_licensingClientLocalMachine.machineCores();
    }

    public Map<String, String> getDataSourceCapabilities()
    {
        Map<String, String> ret;
        // Returns std=custom plus the cap attribute when the license marks data connectivity as
        // custom (case-insensitive); otherwise it returns only std=default. The maps are anonymous
        // HashMap subclasses that hold a reference to this service.
        if (getLicenseInfo().getAttribute(License.getAttrDCStd()).equalsIgnoreCase(License.getValueCustom())) {
            ret = new HashMap<String, String>() {{
                put(License.getAttrDCStd(), License.getValueCustom());
                // Reads the license info again rather than reusing the lookup made in the test
                // above.
                put(License.getAttrDCCap(), getLicenseInfo().getAttribute(License.getAttrDCCap()));
            }};
        }
        else {
            ret = new HashMap<String, String>() {{
                put(License.getAttrDCStd(), "default");
            }};
        }

        return ret;
    }

    /**
     * Each call asks the read-only client, so methods that call this twice make two lookups.
     */
    private ILicenseInfo getLicenseInfo() {
        return m_licensingClientReadOnly.getLicenseInfo();
    }

    public Map<String, String> getMapSourceCapabilities()
    {
        Map<String, String> ret;
        // Same shape as getDataSourceCapabilities, using the map attributes instead of the data
        // connectivity ones.
        if (getLicenseInfo().getAttribute(License.getAttrMapStd()).equalsIgnoreCase(License.getValueCustom())) {
            ret = new HashMap<String, String>() {{
                put(License.getAttrMapStd(), License.getValueCustom());
                put(License.getAttrMapCap(), getLicenseInfo().getAttribute(License.getAttrMapCap()));
            }};
        }
        else {
            ret = new HashMap<String, String>() {{
                put(License.getAttrMapStd(), "default");
            }};
        }

        return ret;
    }

    public boolean isOemLicense() {
        return m_licensingClientReadOnly.isOemLicense();
    }

    /*
     * If the server has core based licenses.
     */
    @Override
    public boolean isServerCoreLicense() {
        // Counts only regular cores. hasAnyCoreLicense also accepts a license that has prep cores
        // only.
        return !needValidLicense() && capacityCores() > 0;
    }


    /*
     * If the server has any core based licenses.
     */
    public boolean hasAnyCoreLicense() {
        // For example, 0 regular cores and 4 prep cores gives true here but false from
        // isServerCoreLicense.
        return !needValidLicense() && (capacityCores() > 0 || capacityPrepCores() > 0);
    }

    public boolean isNoInitialSql() {
        return !needValidLicense() && getLicenseInfo().getNoInitialSQL();
    }

    /*
     * Capacity. For core-based licenses
     */
    private int capacityCores() {
        // 0 whenever no valid license exists, so license info is not read in that state.
        return needValidLicense() ? 0 : getLicenseInfo().getLicensedCores();
    }

    /*
     * Capacity. For prep core-based licenses
     */
    private int capacityPrepCores() {
        return needValidLicense() ? 0 : getLicenseInfo().getLicensedPrepCores();
    }

    /**
     * @return true if there is no valid license.
     */
    private boolean needValidLicense() {
        // Side effect: a missing license clears the static licensed flag, so every getter that
        // calls this also updates shared state. This method never sets the flag to true.
        boolean needLicense = m_licensingClientReadOnly.needValidLicense();
        if (needLicense) {
            setLicensed(false);
        }

        return needLicense;
    }

    public boolean hasGuestBranding() {
        return !needValidLicense() && getLicenseInfo().hasGuestBranding();
    }

    private boolean hasSingleMachine() {
        return !needValidLicense() && getLicenseInfo().hasSingleMachine();
    }

    public boolean noPeriodicCheck() {
        return !needValidLicense() && getLicenseInfo().getNoPeriodicCheck();
    }

    public boolean hasGuestUser() {
        return !needValidLicense() && getLicenseInfo().hasGuestUser();
    }

    @Override
    public boolean allowsGuest()
    {
        // Guest access is on whenever public mode is configured, even without a guest license.
        return m_app.getBool("public.enabled") || hasGuestUser();
    }

    public boolean hasFlowsEnabled() {
        // Public mode always disables flows, and SaaS follows MaestroServerV1 alone. Elsewhere
        // MaestroServerV1 is required, and when FlowProcessorLicensing is also set, a valid
        // license with flows enabled is required too. All four settings are read before any
        // decision.
        boolean isSaas = m_app.getBool("saas.enabled");
        boolean isPublic = m_app.getBool("public.enabled");
        boolean maestroServerFeatureFlag = FeatureFlags.isFeatureFlagSet(m_app, "MaestroServerV1");
        boolean licensingFeatureFlag = FeatureFlags.isFeatureFlagSet(m_app, "FlowProcessorLicensing");

        // Disable prep flows on public
        if (isPublic) {
            return false;
        }

        if (isSaas){
            return maestroServerFeatureFlag;
        }

        // Without the licensing feature flag, the server feature flag alone enables flows;
        // with it, the license must also allow flows.

        if (!maestroServerFeatureFlag) {
            return false;
        }

        else if (licensingFeatureFlag) {
            // For example, on-premises with MaestroServerV1 and FlowProcessorLicensing set but no
            // valid license, the result is false.
            return !needValidLicense() && getLicenseInfo().hasFlowsEnabled();
        }
        return true;
    }

    public boolean hasITManagementBundle()
    {
        return !needValidLicense() && getLicenseInfo().hasITManagementBundle();
    }

    public boolean hasCapabilityFlag(LicenseCapabilityFlag flag)
    {
        // No valid license makes every capability false, and license info is then not read.
        if (needValidLicense())
        {
            return false;
        }
        switch (flag)
        {
            case LOGINBASEDLICENSEMANAGEMENT:
               return getLicenseInfo().hasIdentityBasedActivation();
            case KEYMANAGEMENT:
               return getLicenseInfo().hasKeyManagement();
            case POWERTOOLSSERVER:
                return getLicenseInfo().hasPowerToolsServer();
            case POWERTOOLSDEPLOYMENT:
                return getLicenseInfo().hasPowerToolsDeployment();
            case EXTERNALREPOSITORY:
                return getLicenseInfo().hasExternalRepository();
            case FILESTORENODEROLE:
                return getLicenseInfo().hasFileStoreNodeRole();
            case BACKGROUNDERNODEROLE:
                return getLicenseInfo().hasBackgrounderNodeRole();
            case DATACATALOG:
                return getLicenseInfo().hasDataCatalog();
            case TABLEAUPREPCONDUCTOR:
                return getLicenseInfo().hasTableauPrepConductor();
            case DATAMANAGEMENTBUNDLE:
                return getLicenseInfo().hasDataManagementBundle();
            case FLOWSENABLED:
                return getLicenseInfo().hasFlowsEnabled();
            case RESOURCEGOVERNANCE:
                return getLicenseInfo().hasResourceGovernanceEnabled();
            case MANATEE:
                return getLicenseInfo().hasManateeEnabled();
            // Any flag without its own case reports false.
            default:
               return false;
        }
    }

    @Trace
    private Boolean getIdentityBasedActivationEnabledSiteSettingOverride(String userLuid, String siteLuid)
    {
        // The treatment has three outcomes: true, false, or null meaning no override. null is
        // returned for "default", for a null treatment and for any other string.
        String siteLevelOverride = m_onlineFeatureService.getTreatmentStringWithDefault(
                "licensing.identityBasedActivation.siteSettingOverride",
                userLuid,
                siteLuid,
                "default");

        if (siteLevelOverride == null || siteLevelOverride.equals("default"))
        {
            return null;
        }

        // Logged only when a value other than default was returned.
        m_logger.info("IdentityBasedActivationEnabled online site setting override used was: " + siteLevelOverride +
                " for userLuid: " + userLuid + " siteLuid: " + siteLuid);

        if (siteLevelOverride.equals("true"))
        {
            return true;
        }
        else if (siteLevelOverride.equals("false"))
        {
            return false;
        }

        return null;
    }

    public boolean isIdentityBasedActivationEnabled(String userLuid,
                                                    String siteLuid,
                                                    boolean identityBasedActivationEnabledSiteSetting)
    {
        // Public mode returns false. Online, a site-level override replaces the passed site
        // setting, and the result needs both the launch-control treatment and that site setting.
        // On-premises the site setting is not used: the IdentityBasedActivation feature flag, the
        // configuration flag and a valid license with identity-based activation must all hold.
        boolean isPublic = m_app.getBool("public.enabled");
        m_logger.debug("isPublic = "  + isPublic);

        if (isPublic)
        {
            return false;
        }

        boolean isOnline = isServerInOnlineEnvironment();

        boolean isConfigurationIbaEnabled = m_app.getBool(LOGIN_BASED_LICENSE_MANAGEMENT_ENABLED);
        m_logger.debug("isConfigurationIbaEnabled = " + isConfigurationIbaEnabled);

        if (isOnline)
        {
            Boolean identityBasedActivationSiteOverride = getIdentityBasedActivationEnabledSiteSettingOverride(userLuid, siteLuid);
            if (identityBasedActivationSiteOverride != null)
            {
                m_logger.warn("IdentityBasedActivationEnabled online site setting was overridden from: " + identityBasedActivationEnabledSiteSetting +
                        " to: " + identityBasedActivationSiteOverride +
                        " for userLuid: " + userLuid +
                        " siteLuid: " + siteLuid);
                identityBasedActivationEnabledSiteSetting = identityBasedActivationSiteOverride;
            }

            // The configuration flag is only the fallback default here. The treatment can enable
            // or disable the feature regardless of it.
            boolean isLaunchControlIbaEnabled = m_onlineFeatureService.getTreatmentBooleanWithDefault(
                "licensing.identityBasedActivation.enabled", userLuid, siteLuid, isConfigurationIbaEnabled);
            m_logger.debug("isLaunchControlIbaEnabled = " + isLaunchControlIbaEnabled);

            return isLaunchControlIbaEnabled && identityBasedActivationEnabledSiteSetting;
        }

        boolean isIbaFeatureFlagOn = FeatureFlags.isFeatureFlagSet(m_app, "IdentityBasedActivation");
        m_logger.debug("isIbaFeatureFlagOn = "  + isIbaFeatureFlagOn);

        boolean dontNeedValidLicense = !needValidLicense();
        m_logger.debug("!needValidLicense() = " + dontNeedValidLicense);

        boolean licenseHasIdentityBasedActivation = getLicenseInfo().hasIdentityBasedActivation();
        m_logger.debug("getLicenseInfo().hasIdentityBasedActivation() = " + licenseHasIdentityBasedActivation);

        // Both reads happen even when no valid license exists; the and stops the license attribute
        // from counting in that case.
        boolean isLicenseHasIdentityBasedActivation = dontNeedValidLicense && licenseHasIdentityBasedActivation;

        return isIbaFeatureFlagOn && isConfigurationIbaEnabled && isLicenseHasIdentityBasedActivation;
    }

    private boolean isServerInOnlineEnvironment()
    {
        boolean isOnline = m_app.getBool("saas.enabled");
        m_logger.debug("isOnline = "  + isOnline);
        return isOnline;
    }

    @Trace
    public boolean isIdentityBasedActivationReportingEnabled(String userLuid,
                                                             String siteLuid,
                                                             boolean identityBasedActivationEnabledSiteSetting)
    {
        // Same gating as isIdentityBasedActivationEnabled plus one more condition. Online, the
        // reporting treatment is also needed, and its default is again the configuration flag.
        // On-premises, the IBA_Reporting feature flag is also needed.
        boolean isPublic = m_app.getBool("public.enabled");
        m_logger.debug("isPublic = "  + isPublic);

        if (isPublic)
        {
            return false;
        }

        boolean isOnline = isServerInOnlineEnvironment();

        boolean isConfigurationIbaEnabled = m_app.getBool(LOGIN_BASED_LICENSE_MANAGEMENT_ENABLED);
        m_logger.debug("isConfigurationIbaEnabled = " + isConfigurationIbaEnabled);

        if (isOnline)
        {
            Boolean identityBasedActivationSiteOverride = getIdentityBasedActivationEnabledSiteSettingOverride(userLuid, siteLuid);
            if (identityBasedActivationSiteOverride != null)
            {
                m_logger.warn("IdentityBasedActivationEnabled online site setting was overridden from: " + identityBasedActivationEnabledSiteSetting +
                        " to: " + identityBasedActivationSiteOverride +
                        " for userLuid: " + userLuid +
                        " siteLuid: " + siteLuid);
                identityBasedActivationEnabledSiteSetting = identityBasedActivationSiteOverride;
            }

            boolean isLaunchControlIbaEnabled = m_onlineFeatureService.getTreatmentBooleanWithDefault(
                    "licensing.identityBasedActivation.enabled", userLuid, siteLuid, isConfigurationIbaEnabled);
            m_logger.debug("isLaunchControlIbaEnabled = " + isLaunchControlIbaEnabled);

            // Both treatments share the same default, so without treatment data online, both
            // follow the configuration flag.
            boolean isLaunchControlIbaReportingEnabled = m_onlineFeatureService.getTreatmentBooleanWithDefault(
                    "licensing.identityBasedActivationReporting.isEnabled", userLuid, siteLuid, isConfigurationIbaEnabled);
            m_logger.debug("isLaunchControlIbaReportingEnabled = " + isLaunchControlIbaReportingEnabled);

            return isLaunchControlIbaEnabled && isLaunchControlIbaReportingEnabled && identityBasedActivationEnabledSiteSetting;
        }

        boolean isIbaReportingFeatureFlagOn = FeatureFlags.isFeatureFlagSet(m_app, "IBA_Reporting");
        m_logger.debug("isIbaReportingFeatureFlagOn = "  + isIbaReportingFeatureFlagOn);

        boolean isIbaFeatureFlagOn = FeatureFlags.isFeatureFlagSet(m_app, "IdentityBasedActivation");
        m_logger.debug("isIbaFeatureFlagOn = "  + isIbaFeatureFlagOn);

        boolean dontNeedValidLicense = !needValidLicense();
        m_logger.debug("!needValidLicense() = " + dontNeedValidLicense);

        boolean licenseHasIdentityBasedActivation = getLicenseInfo().hasIdentityBasedActivation();
        m_logger.debug("getLicenseInfo().hasIdentityBasedActivation() = " + licenseHasIdentityBasedActivation);

        boolean isLicenseHasIdentityBasedActivation = dontNeedValidLicense && licenseHasIdentityBasedActivation;

        return isIbaReportingFeatureFlagOn && isIbaFeatureFlagOn && isConfigurationIbaEnabled && isLicenseHasIdentityBasedActivation;
    }

    @Trace
    public boolean isIdentityBasedActivationReportingEnabled(String siteLuid,
                                                             boolean identityBasedActivationEnabledSiteSetting)
    {
        // Delegates with an empty string as the user LUID and passes every other input through
        // unchanged.
        String emptyUserLuid = "";

        return isIdentityBasedActivationReportingEnabled(emptyUserLuid, siteLuid, identityBasedActivationEnabledSiteSetting);
    }

    public int getMaxAuthorizationToRunDurationSeconds()
    {
        // Raw seconds from configuration; ensureRequestedDurationIsWithinCorrectLimits converts
        // them to milliseconds.
        return m_app.getInt(MAX_REQUEST_DURATION_S);
    }

    public int getDefaultAuthorizationToRunDurationSeconds()
    {
        return m_app.getInt(DEFAULT_REQUEST_DURATION_S);
    }

    @Override
    public int getCapacity(LicensingRoleType role) {
        try {
            // A NoLicenseException from reading license info is caught below and yields 0 for
            // every role. An unsupported role throws TableauRuntimeException instead.
            ILicenseInfo info = getLicenseInfo();
            switch (role) {
                case GUEST:
                    // Guest capacity is yes or no: 1 with a guest license, otherwise 0.
                    return info.hasGuestUser() ? 1 : 0;
                case VIEWER:
                    return info.getLicensedTierBasicUsers();
                case EXPLORER:
                    return getNumberOfInteractorLicensesCombined(info);
                case CREATOR:
                    return info.getLicensedTierAuthorUsers();
                default:
                    throw new TableauRuntimeException("Invalid role to call getCapacity: "+role,
                            new ServerStatusInfo(new TableauErrorCode(1662138333),
                                    TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
            }
        } catch (NoLicenseException ex) {
            return 0;
        }
    }

    /**
     * Gets the total number of allocated cores, or 0 without a core license.
     */
    @VisibleForTesting
    int totalAllocatedCores() {
        try {
            // 0 without any core license; otherwise the allocated total from the database, with
            // database errors reclassified.
            return hasAnyCoreLicense() ? m_coreLicenseService.totalAllocatedCores() : 0;
        }
        catch (RuntimeException ex) {
            throw convertToRuntimeException(ex);
        }
    }

    public Map<String, ILicenseInfo> lookupCapacitiesAndFilterDuplicates()
    {
        return m_licensingClientReadOnly.lookupCapacitiesAndFilterDuplicates();
    }

    public boolean warnExpiration() {
        try {
            // A missing license means no warning.
            return getLicenseInfo().shouldWarn(-1);
        }
        catch (NoLicenseException e) {
            return false;
        }
    }

    public String getExpiration() {
        try {
            // null for a permanent license and when no license exists; otherwise the expiration's
            // toString form.
            if(getLicenseInfo().isPermanent()) {
                return null;
            }
            return getLicenseInfo().getExpiration().toString();
        }
        catch (NoLicenseException e) {
            return null;
        }
    }

    public String getMaintenanceExpiration() {
        try {
            // null when no license exists; otherwise the maintenance expiration's toString form.
            return getLicenseInfo().getMaintenanceExpiration().toString();
        }
        catch (NoLicenseException e) {
            return null;
        }
    }

    /**
     * Identifies an {@link WorkgroupModelException}heuristically
     * based on SQLException types (e.g. table missing, connection
     * error) beneath it.
     *
     * @param exception any {@link Exception} that may contain an SQLException according to its cause.
     * @return the created {@link WorkgroupModelException} or null
     */
    private WorkgroupModelException convertToModelException(Exception exception)
    {
        // Returns an existing model exception unchanged. Otherwise it walks the cause chain from
        // the given exception and classifies the first SQLException or ConnectException it can
        // map, returning null when nothing maps. For example, a PersistenceException caused by an
        // SQLException with SQLState 08006 gives CoreLicensingNotReadyException, which the retry
        // policy retries.
        if (exception instanceof WorkgroupModelException)
        {
            // No need to locate the cause or anything, exception is already the appropriate exception type.
            m_logger.warn("Existing WorkgroupModelException: " + exception.getClass().getCanonicalName());
            return (WorkgroupModelException) exception;
        }
        boolean isConnectionError = false;
        boolean isTableMissingError = false;
        boolean isUniqueViolationError = false;
        Throwable ex = exception;
        do
        {
            // 42P01 and 28000 map to a missing table; any 08 state, 25006 and 57P03 map to a
            // connection error; and 23505 maps to a unique violation. A null or other state is
            // only logged, and the walk continues to the next cause.
            if (ex instanceof SQLException)
            {
                String sqlState = ((SQLException) ex).getSQLState();
                if (null == sqlState)
                {
                    m_logger.warn("Unknown SQL error: SQLState: null");
                }
                else if (sqlState.equals("42P01"))
                {
                    isTableMissingError = true;
                    m_logger.warn("SQL table missing error");
                }
                else if(sqlState.equals("28000"))
                {
                    // A missing database user is treated like a missing table.
                    isTableMissingError = true;
                    m_logger.warn("SQL missing user error");
                }
                else if (sqlState.startsWith("08"))
                {
                    isConnectionError = true;
                    m_logger.warn("SQL connection error: SQLState: " + sqlState);
                }
                else if (sqlState.equals("25006"))
                {
                    isConnectionError = true;
                    m_logger.warn("SQL read-only error");
                }
                else if (sqlState.equals("57P03"))
                {
                    isConnectionError = true;
                    m_logger.warn("SQL database not ready error");
                }
                else if (sqlState.equals("23505"))
                {
                    // Type: integrity violation
                    // Class: 23 Integrity Constraint Violation
                    isUniqueViolationError = true;
                    m_logger.warn("Unique violation - duplicate key value violates unique constraint");
                }
                else
                {
                    m_logger.error("Unknown SQLException: SQLState: " + sqlState);
                }
            }
            else if (ex instanceof ConnectException)
            {
                m_logger.warn("Connection error");
                isConnectionError = true;
            }

            // The loop stops at the first cause that sets a flag, so at most one flag is true and
            // deeper causes are not examined.
            ex = ex.getCause();
        } while (null != ex && !isTableMissingError && !isConnectionError && !isUniqueViolationError);

        // Each new exception keeps the original exception as its cause.
        Object o = null;
        if (isConnectionError)
            o = new CoreLicensingNotReadyException("Connection error prevents reading core licensing table", exception);
        else if (isTableMissingError)
            o = new CoreLicensingUninitializedException("Table missing error prevents reading core licensing table", exception);
        else if (isUniqueViolationError)
            o = new CoreLicensingUniqueViolationException("Core licensing record cannot be created due to unique key violation", exception);

        return (WorkgroupModelException) o;
    }

    private RuntimeException convertToRuntimeException(RuntimeException exception) {
        // Returns the classified exception when there is one, otherwise the original exception
        // unchanged.
        WorkgroupModelException wme = convertToModelException(exception);
        if (null != wme) {
            return wme;
        }
        return exception;
    }

    /**
     * Acquires a core license based on the local node's requirements and preference order
     *
     * @param coreTypePreferenceOrder the preferred core types, in order
     * @return true if a core license was successfully acquired, false otherwise
     */
    private boolean acquireCoreLicense(Collection<CoreType> coreTypePreferenceOrder) throws InterruptedException {
        // A non-primary worker cannot acquire a core allocation with a single-machine license.
        if(!m_isLicenseServer.get()
                && hasSingleMachine()) {
            // Returns false before any database work. The assert runs only when assertions are
            // enabled and checks that this host holds no valid allocation.
            m_logger.warn("No license on non-primary server because this license is for use on a single machine.");
            assert ! m_coreLicenseService.hasValidCoreAllocation(m_machineIp.get(), coreTypePreferenceOrder);
            return false;
        }

        // A PersistenceException that maps to a model exception is thrown at once, and an unmapped
        // one is kept and retried. With RETRY_LIMIT 3, attempts run at retries 0, 1, 2 and 3, the
        // last three each after a 10 s sleep, and then the stored exception is thrown. A call that
        // returns without licensing ends the loop after one attempt, because no exception is
        // stored.
        boolean hasLicense = false;
        PersistenceException exception = null;
        int retries = 0;
        do {
            m_logger.warn(String.format("isLicenseServer:%s hasSingle:%s coreTypPreferenceOrder:%s", m_isLicenseServer.get(), hasSingleMachine(), coreTypePreferenceOrder));

            try {
                if (retries > 0) {
                    m_logger.warn("Trying to acquire license again");
                    Thread.sleep(RETRY_WAIT_PERIOD);
                }
                // Cleared on each attempt, so an earlier failure is not thrown after a later
                // attempt returns normally.
                exception = null;
                CoreLicenseStatus status = m_coreLicenseService.acquireLicense(
                        m_machineIp.get(), machineCores(), capacityCores(), capacityPrepCores(), coreTypePreferenceOrder);
                // Sends machine cores, regular and prep capacity and the preference order; the
                // core license service makes the allocation decision.
                hasLicense |= status.getIsLicensed();
            }
            catch (PersistenceException ex) {
                m_logger.warn("Failed to acquire license", ex);
                WorkgroupModelException wme = convertToModelException(ex);
                if (null != wme) {
                    throw wme;
                }
                else {
                    exception = ex;
                }
            }
        } while (!hasLicense && retries++ < RETRY_LIMIT && exception != null);

        // Acquiring the license failed.
        if (null != exception)
        {
            throw exception;
        }
        if (hasLicense) {
            // A successful acquisition also restarts the periodic refresh clock.
            m_lastRefreshTime.set(new Date());
        }
        return hasLicense;
    }

    public List<ICoreLicense> getAllCoreLicenses(IAuthenticatedUser authUser)
    {
        // Only system administrators pass; others get PermissionDeniedException before the
        // database is read.
        if (!authUser.isSystemAdmin())
        {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                                                "Only a system administrator can query for core licenses information.");
        }
        List<CoreLicense> coreLicenseEntities = m_coreLicenseService.getAllCoreLicenses();
        List<ICoreLicense> coreLicenses = new ArrayList<ICoreLicense>();
        for (CoreLicense coreLicenseEntity : coreLicenseEntities) {
            // Each entity is wrapped, so callers receive ICoreLicense views instead of the
            // entities.
            coreLicenses.add(new CoreLicenseImpl(coreLicenseEntity));
        }
        return coreLicenses;
    }

    /*
     *  Switch the state if needed.
     */
    private void setLicensed(boolean isLicensed)
    {
        // Logs and writes only when the value actually changes.
        if (s_isLicensed.get() != isLicensed)
        {
            m_logger.info(String.format("license state changing, old:%b new:%b", s_isLicensed.get(), isLicensed));
            s_isLicensed.set(isLicensed);
        }
    }

    /*
     * a cached value that indicates whether we are licensed
     */
    public boolean isLicensed()
    {
        // Returns the cached value. It changes only through setLicensed, which checkLicense,
        // checkLicenseWithRetry and needValidLicense call.
        return s_isLicensed.get();
    }

    public boolean checkLicenseWithRetry(int maxRetry) {
        // Level.OFF means the entitlements are never printed.
        return checkLicenseWithRetry(maxRetry, Level.OFF);
    }

    /**
     * Checks the license for the server.
     * @param maxRetry the maximum number of attempts, at least 1.
     * @param logLevel a level below OFF also prints the entitlements.
     * @return true if the server is licensed.
     */
    public boolean checkLicenseWithRetry(int maxRetry, Level logLevel) {
        // maxRetry is the total number of attempts. createRetryPolicy turns it into maxRetry − 1
        // retries, so 3 gives one call plus two retries, and any value below 1 becomes a single
        // attempt.
        if (maxRetry < 1) {
            maxRetry = 1;
        }
        // the lambda below needs a final copy of maxRetry
        final int maxRetryFinal = maxRetry;
        final RetryPolicy retryPolicy = createRetryPolicy(maxRetry, m_sleepPolicy);
        // Each attempt runs the license checker, and the policy decides which failures are retried
        // and how long to wait. The boxed result is unboxed here.
        final boolean isLicensed = (boolean) Failsafe
            .with(retryPolicy)
            .onRetry(ex -> m_logger.error("Database may not be ready for validating license. Retrying ...", ex))
            .onFailure(ex -> {
                // Wraps the final failure and logs it with the configured attempt count before
                // throwing it.
                final RuntimeException exception = new RuntimeException("checkLicense attempts unsuccessful", ex);
                m_logger.error(String.format("Could not access core licensing database after %d retries", maxRetryFinal), exception);

                // rethrow so that the failure reaches the caller
                throw exception;
            })
            .get(() -> m_licenseChecker.checkLicense(logLevel));

        // update the cached licensed state
        setLicensed(isLicensed);
        return isLicensed;
    }

    /*
     * If the server has AUTHOR capacity or not.
     */
    public boolean hasAuthorCapacity() {
        // Derived from getCapacity, so no license gives false.
        return getCapacity(LicensingRoleType.CREATOR) > 0;
    }

    /*
     * If the server has BASIC capacity or not.
     */
    public boolean hasBasicCapacity() {
        return getCapacity(LicensingRoleType.VIEWER) > 0;
    }

    @Override
    public IServerLicenseCapacityCombined getServerLicenseInfoCached(IAuthenticatedUser authUser) {
        // Only system administrators pass; others get PermissionDeniedException.
        if ( !authUser.isSystemAdmin() ) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Only a system administrator can query for server licensing information cached.");
        }

        // Capacities come from the single license info the read-only client returns, unlike
        // getServerLicenseInfo, which totals every entitlement. Core counts are 0 without a valid
        // license.
        int numCores =  capacityCores();
        int numPrepCores =  capacityPrepCores();

        ILicenseInfo licenseInfo = getLicenseInfo();
        // Widened to long for the result object; the combined count is already saturated at the
        // int maximum.
        long numInteractorsCombined =  getNumberOfInteractorLicensesCombined(licenseInfo);
        StringBuilder log = new StringBuilder();
        log.append("\nNumCores: " + numCores);
        log.append("\nNumPrepCores: " + numPrepCores);
        log.append("\nNumInteractors: " + numInteractorsCombined);

        long numAuthors = licenseInfo.getLicensedTierAuthorUsers();
        log.append("\nNumAuthors: " + numAuthors);
        long numBasicUsers = licenseInfo.getLicensedTierBasicUsers();
        log.append("\nNumBasicUsers: " + numBasicUsers);
        m_logger.info(log.toString());

        return new ServerLicenseCapacityCombined(numAuthors, numInteractorsCombined, numBasicUsers, numCores, numPrepCores);
    }

    public IServerLicenseCapacityDetailed getServerLicenseInfo(IAuthenticatedUser authUser) {
        if ( !authUser.isSystemAdmin() ) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                                                "Only a system administrator can query for server licensing information.");
        }

        // The permission check above is the only guard, since getServerLicenseInfoUnauthenticated
        // performs none.
        return getServerLicenseInfoUnauthenticated();
    }

    public PowerToolLicenseInfo getPowerToolsLicenseInfo(IAuthenticatedUser user, String product) {
        // Product validation comes first, so an unknown product is rejected even for users without
        // permission.
        if (!product.equals(POWER_TOOLS_SERVER_PRODUCT_NAME) && !product.equals(POWER_TOOLS_DEPLOYMENT_PRODUCT_NAME)) {
            throw new IllegalArgumentException("Invalid product: " + product);
        }

        if (!isPowerToolsAllowedForUser(user)) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                                                user.getUser().getSiteRole() + "");
        }
        // With a valid license the state starts at LICENSED_OTHER and changes only when the
        // requested product's capability flag is present: to TRIAL for a trial license, otherwise
        // to that product's licensed state. No valid license gives UNLICENSED.
        PowerToolLicenseInfo.LicenseState licenseState;
        if (!needValidLicense()) {
            licenseState = PowerToolLicenseInfo.LicenseState.LICENSED_OTHER;
            if (product.equals(POWER_TOOLS_SERVER_PRODUCT_NAME)) {
                if (hasCapabilityFlag(LicenseCapabilityFlag.POWERTOOLSSERVER)) {
                    if (m_licensingClientReadOnly.isTrial()) {
                        licenseState = PowerToolLicenseInfo.LicenseState.TRIAL;
                    }
                    else {
                        licenseState = PowerToolLicenseInfo.LicenseState.LICENSED_SERVER_MONITORING;
                    }
                }
            }
            else if (product.equals(POWER_TOOLS_DEPLOYMENT_PRODUCT_NAME)) {
                if (hasCapabilityFlag(LicenseCapabilityFlag.POWERTOOLSDEPLOYMENT)) {
                    if (m_licensingClientReadOnly.isTrial()) {
                        licenseState = PowerToolLicenseInfo.LicenseState.TRIAL;
                    }
                    else {
                        licenseState = PowerToolLicenseInfo.LicenseState.LICENSED_POWERTOOLS_DEPLOYMENT;
                    }
                }
            }
        }
        else {
            licenseState = PowerToolLicenseInfo.LicenseState.UNLICENSED;
        }

        return new PowerToolLicenseInfo(licenseState);
    }

    private boolean isPowerToolsAllowedForUser(IAuthenticatedUser user)
    {
        SiteRole siteRole = user.getUser().getSiteRole();
        // Power tools require a site role that allows project ownership.
        boolean isAllowedToPublish = siteRole.allowsProjectOwnership();

        return isAllowedToPublish;
    }

    public void registerExternalProduct(String productUuid, String productName, String productVersion) {
        try {
            // Registration failures from the native layer are logged and swallowed, so callers
            // never see them.
            m_licensingClientRegistration.registerExternalProduct(productUuid, productName, productVersion);
        }
        catch (com.elverel.license.dll.Exception licenseEx ) {
            // Failures are logged and otherwise ignored.
            m_logger.warn("C++ License Exception thrown while registering external product: {}", licenseEx.GetConcatenatedMessages());
        }
        catch ( Exception ex  ) {
            m_logger.warn("Exception from C++ layer thrown while registering external product: ", ex);
        }
    }

    public AuthorizeToRunResult requestAuthorizationToRun(IAuthenticatedUser user,
                                                          AuthorizationToRunDTO authorizationToRunDto)
    {
        // Clamps the requested duration and writes it back into the request first, so the LBLM
        // client receives the adjusted value.
        long validDuration = ensureRequestedDurationIsWithinCorrectLimits(authorizationToRunDto);
        authorizationToRunDto.getAuthorizationToRunRequest().setRequestedDurationMS(validDuration);
        SiteRole siteRole = user.getUser().getSiteRole();

        // Role and seat type are recorded on every request, including ones rejected below.
        authorizationToRunDto.setUserRole(siteRole.getStrIdentifier());

        LicensingRoleType licensingCapability = LicensingRoleType.fromSiteRole(siteRole);
        authorizationToRunDto.setSeatType(licensingCapability.getSeatType());

        // Only creator roles may request authorization; others get PermissionDeniedException with
        // the site role as the message.
        if (isIdentityBasedActivationAllowedForUser(user))
        {
            ISite site = m_siteService.getSite(user);

            // The boxed Boolean is unboxed in the test below. On-premises requests also carry the
            // license's authority type and authority; online requests do not.
            Boolean online = m_app.getBool("saas.enabled");

            if (!online)
            {
                ILicenseInfo licenseInfo = m_licensingClientReadOnly.getLicenseInfo();
                m_logger.debug("m_licensingClientReadOnly.getClass()= " + m_licensingClientReadOnly.getClass());
                m_logger.debug("licenseInfo.getAuthorityType() = " + licenseInfo.getAuthorityType());
                m_logger.debug("licenseInfo.getAuthority() = " + licenseInfo.getAuthority());
                authorizationToRunDto.setAuthorityType(licenseInfo.getAuthorityType());
                authorizationToRunDto.setAuthority(licenseInfo.getAuthority());
            }

            // The site LUID and the site's author capacity are sent with the request.
            return m_licensingClientLblm.requestAuthorizationToRun(user,
                                                                   site.getLuid(),
                                                                   site.getTierAuthorCapacity(),
                                                                   authorizationToRunDto);
        }
        else
        {
            throw new PermissionDeniedException(CommonErrorCode.INSUFFICIENT_ROLE_PRIVILEGES,
                    user.getUser().getSiteRole() + "");
        }
    }

    public boolean isIdentityBasedActivationAllowedForUser(IAuthenticatedUser user) {
        SiteRole siteRole = user.getUser().getSiteRole();
        LicensingRoleType licensingCapability = LicensingRoleType.fromSiteRole(siteRole);

        // Maps the site role to a licensing role and allows only creators.
        return licensingCapability.isCreator();
    }

    public boolean hasCatalogingEnabled() {
        // Public mode disables cataloging, online always enables it, and otherwise the DATACATALOG
        // license capability decides.
        if (m_app.getBool("public.enabled"))
        {
            return false;
        }
        // Cataloging is always allowed online
        if (m_app.getBool("saas.enabled"))
        {
            return true;
        }
        return hasCapabilityFlag(LicenseCapabilityFlag.DATACATALOG);
    }

    public boolean hasExtractQueryConfigurationEnabled() {
        // The feature flag is checked first; after that, only on-premises servers (neither public
        // nor SaaS) with the FILESTORENODEROLE capability qualify.
        if (!FeatureFlags.isFeatureFlagSet(m_app, "Hyper_InteractiveWorkloadConfiguration"))
            return false;
        if(!m_app.getBool("public.enabled") && !m_app.getBool("saas.enabled")) {
            return hasCapabilityFlag(LicenseCapabilityFlag.FILESTORENODEROLE);
        }
        return false;
    }

    public boolean hasOnPremiseGovernanceEnabled() {
        // Same gate shape: feature flag, then on-premises only, then the RESOURCEGOVERNANCE
        // capability.
        if (!FeatureFlags.isFeatureFlagSet(m_app, "OnPremiseGovernance"))
            return false;

        if(!m_app.getBool("public.enabled") && !m_app.getBool("saas.enabled")) {
            return hasCapabilityFlag(LicenseCapabilityFlag.RESOURCEGOVERNANCE);
        }
        return false;
    }

    public boolean hasManateeEnabled() {
        // Needs the feature flag and the MANATEE capability; unlike the two gates above, public
        // and SaaS are not excluded.
        if (!FeatureFlags.isFeatureFlagSet(m_app, "Manatee")) {
            return false;
        }
        return hasCapabilityFlag(LicenseCapabilityFlag.MANATEE);
    }


    /*
     * A requested run duration of 0 means no preference and gets the configured default
     * Any duration up to the configured limit is allowed to be requested
     * Requests exceeding the limit are offered the limit (the current max allowed)
     */
    private long ensureRequestedDurationIsWithinCorrectLimits(AuthorizationToRunDTO authorizationToRunDto)
    {
        // For example, with a max of 3,600 s the limit is 3,600,000 ms, a request of 5,000,000 ms
        // is cut to 3,600,000, and a request of 0 becomes the default seconds × 1000. Clamping
        // runs first, so with a configured max of 0 a positive request is cut to 0 and then
        // replaced by the default.
        long durationMs = authorizationToRunDto.getAuthorizationToRunRequest().getRequestedDurationMS();
        // Multiplying by 1000L does the arithmetic in long, so large second counts cannot overflow
        // int.
        long maxDurationMs = getMaxAuthorizationToRunDurationSeconds()*1000L;

        if (durationMs > maxDurationMs)
        {
            durationMs = maxDurationMs;
        }

        // no preference
        if (durationMs == CLIENT_DURATION_NO_PREFERENCE)
        {
            durationMs = getDefaultAuthorizationToRunDurationSeconds()*1000L;
        }

        return durationMs;
    }

    private IServerLicenseCapacityDetailed getServerLicenseInfoUnauthenticated() {
        // Totals are computed from the full entitlement list, so they cover every product key
        // rather than the single license info.
        List<IEntitlementLicenseInfo> productKeys = getProductKeys();

        TotalCapacities totalCapacities = TotalCapacities.get(productKeys);
        StringBuilder log = new StringBuilder();
        log.append("\nNumCores: " + totalCapacities.getNumCores());
        log.append("\nNumPrepCores: " + totalCapacities.getNumPrepCores());
        log.append("\nNumInteractors: " + totalCapacities.getNumInteractors());
        log.append("\nNumAuthors: " + totalCapacities.getNumAuthors());
        log.append("\nNumBasicUsers: " + totalCapacities.getNumBasicUsers());
        m_logger.info(log.toString());

        return new ServerLicenseCapacityDetailed(productKeys,
                totalCapacities.getNumCores(),
                totalCapacities.getNumPrepCores(),
                totalCapacities.getNumInteractors(),
                totalCapacities.getNumAuthors(),
                totalCapacities.getNumBasicUsers());
    }

    /**
     * Builds from ProductKeyInfo a list of info targeted at the UI
     * @return List of <code> ProductKeyInfo </code> ProductKeyInfo
     */
    @VisibleForTesting
    private List<IEntitlementLicenseInfo> getProductKeys()
    {
        List<IEntitlementLicenseInfo> productKeyList = new ArrayList<IEntitlementLicenseInfo>();
        // One entry per entitlement returned by the client, already filtered for duplicates. Map
        // iteration order decides list order.
        Map<String, ILicenseInfo> entitlements = m_licensingClientReadOnly.lookupCapacitiesAndFilterDuplicates();

        IEntitlementLicenseInfo productKeyInfo;

        for (Map.Entry<String, ILicenseInfo> entry : entitlements.entrySet())
        {
            // Converted by the factory; the log lines below read the converted values.
            productKeyInfo = EntitlementLicenseInfo.EntitlementLicenseInfoFactory.getEntitlementLicenseInfo(entry.getKey(), entry.getValue());

            // Useful debug logging
            StringBuilder log = new StringBuilder();
            log.append("ProductKeyInfo: Serial ID: " + productKeyInfo.getSerial());
            log.append("ProductKeyInfo: Cores: " + productKeyInfo.getNumCores());
            log.append("ProductKeyInfo: Prep Cores: " + productKeyInfo.getNumPrepCores());
            log.append("ProductKeyInfo: Interactors: " + productKeyInfo.getNumInteractors());
            log.append("ProductKeyInfo: Authors: " + productKeyInfo.getNumAuthors());
            log.append("ProductKeyInfo: Basic Users: " + productKeyInfo.getNumBasicUsers());
            log.append("ProductKeyInfo: Expiration: " + productKeyInfo.getExpiration());
            log.append("ProductKeyInfo: Maintenance Expiration: " + productKeyInfo.getMaintenanceExpiration());
            log.append("ProductKeyInfo: isValid: " + productKeyInfo.isValid());
            log.append("ProductKeyInfo: hasGuest: " + productKeyInfo.hasGuestUser());
            log.append("ProductKeyInfo: Allows Flows: " + productKeyInfo.hasFlowsEnabled());
            log.append("ProductKeyInfo: Server Management Add-on: " + productKeyInfo.hasITManagementBundleEnabled());
            // Logged at info once for each key.
            m_logger.info(log.toString());

            productKeyList.add(productKeyInfo);

        }

        return productKeyList;
    }

    /**
     * Computes retry policy from provided checkLicense parameters
     * @param exclusiveMaxRetry the max (exclusive) number of times the check will be retried
     * @param sleepPolicy the delay policy between retries
     * @return the license check retry policy
     */
    private static RetryPolicy createRetryPolicy(int exclusiveMaxRetry, ISleepPolicy sleepPolicy) {
        // Failsafe counts retries after the first call, so N attempts need N − 1 retries. The
        // backoff comes from the sleep policy: by default 10,000 ms, multiplied by 1.3 each time,
        // capped at 60,000 ms.
        final int inclusiveMaxRetry = exclusiveMaxRetry - 1;
        final RetryPolicy retryPolicy = new RetryPolicy()
            .withMaxRetries(inclusiveMaxRetry)
            .retryOn(ex -> {
                if (ex instanceof CoreLicensingUniqueViolationException) {
                    return true;
                } else if (ex instanceof CoreLicensingNotReadyException) {
                    return true;
                } else if (ex instanceof WorkgroupModelException) {
                    return false;
                } else if (ex instanceof InterruptedException) {
                    return false;
                }
                return true;
            })
            .withBackoff(sleepPolicy.getDelayMilliseconds(),
                         sleepPolicy.getMaxDelayMilliseconds(),
                         TimeUnit.MILLISECONDS,
                         sleepPolicy.getDelayFactor());
        return retryPolicy;
    }

    /**
     * Checks for license validity.
     */
    @VisibleForTesting
    public interface ILicenseChecker {
        /**
         * Checks for license.
         * @param logLevel if below OFF, it prints the existing entitlements and the serial id.
         * @return flag indicating license is acceptable.
         */
        boolean checkLicense(Level logLevel);
    }

    /**
     * Failsafe calls this on each attempt. The steps run in order, so database errors surface from
     * the allocation count and validation before needLicense tries to acquire cores.
     */
    private final class LicenseChecker implements ILicenseChecker {
        @Override
        public boolean checkLicense(Level logLevel) {
            // surface core licensing database errors early
            totalAllocatedCores();
            // validate the core licensing records
            validateLicenseDatabase();
            // needLicense returns true when a license is missing, so its result is negated. It
            // also throws for nodes without licensed processes.
            final boolean isLicensed = !needLicense();

            // print the entitlements and serial ids when logging is enabled
            if ((logLevel.intValue() < Level.OFF.intValue())) {
                // Any level below OFF prints. The one-argument checkLicenseWithRetry passes OFF,
                // so it never prints.
                printEntitlements(lookupCapacitiesAndFilterDuplicates());
            }
            return isLicensed;
        }

        private void printEntitlements(Map<String, ILicenseInfo> entitlements) {
            // Print the entitlements to the console
            for (Map.Entry<String, ILicenseInfo> entry : entitlements.entrySet()) {
                final ILicenseInfo licenseInfo = entry.getValue();
                // Writes to standard output, not the logger. An empty serial falls back to the map
                // key.
                System.out.println("Serial: " + (!licenseInfo.getSerial().isEmpty() ? licenseInfo.getSerial() : entry.getKey()));
                System.out.println("Fulfillment Id: " + licenseInfo.getFulfillmentID());
            }
        }
    }

    /**
     * Sleep policy for retrying.
     */
    @VisibleForTesting
    interface ISleepPolicy {
        /**
         * Initial starting amount of delay time in milliseconds.
         * @return delay.
         */
        long getDelayMilliseconds();

        /**
         * Max amount of time to delay up to in milliseconds.
         * @return delay max.
         */
        long getMaxDelayMilliseconds();

        /**
         * The factor the delay is multiplied on each retry.
         * @return the factor
         */
        double getDelayFactor();
    }

    /**
     * Default production values: 10 s start, 60 s cap and factor 1.3.
     */
    static final class SleepPolicy implements ISleepPolicy {
        private static final int MS_PER_SECOND = 1000;

        @Override
        public long getDelayMilliseconds() {
            // 10 × 1000 = 10,000 ms, computed in int and then widened to long.
            return LICENSING_WAIT_START_IN_SECONDS * MS_PER_SECOND;
        }

        @Override
        public long getMaxDelayMilliseconds() {
            return LICENSING_WAIT_MAX_IN_SECONDS * MS_PER_SECOND;
        }

        @Override
        public double getDelayFactor() {
            // 1 + 0.3 = 1.3, so each wait is 30 percent longer than the last until the cap.
            return 1 + LICENSING_RETRY_TIME_MULTIPLIER;
        }
    }

    // Job types the backgrounder is restricted to; restricting it to flows allows prep cores
    private static final String BACKGROUNDER_RESTRICTION = "backgrounder.restrict_job_types_to";
    /**
     * The components checked for licensing on each worker, scanned in this order. Arrays.asList
     * gives a fixed-size list.
     */
    public static final List<ComponentConfiguration> COMPONENTS_WITH_LICENSING = Arrays.asList(
            ComponentConfiguration.BACKGROUNDER,
            ComponentConfiguration.DATASERVER,
            ComponentConfiguration.HYPER,
            ComponentConfiguration.VIZPORTAL,
            ComponentConfiguration.VIZQLSERVER
    );

    /**
     * Provides a mapping of components (licensed processes) that may or may not be configured
     * to run in prep mode mapped to suppliers of booleans representing whether the respective
     * services running on the node that they are specified on will prefer to use prep cores.
     */
    private Map<ComponentConfiguration, BooleanSupplier> m_componentsWithPrepLicensing = new HashMap<ComponentConfiguration, BooleanSupplier>() {{
        // Filled by double-brace initialization when the instance is created, before injection;
        // the suppliers read m_app and m_logger only when called. The backgrounder can use prep
        // cores only when its job-type restriction names flow job types alone, or includes the
        // flows node role. An empty restriction list makes containsAll true.
        put(ComponentConfiguration.BACKGROUNDER, () -> {
            final Set<String> restrictionValues = m_app.getPropertyAsList(BACKGROUNDER_RESTRICTION, String.class)
                                                                      .stream()
                                                                      .collect(Collectors.toSet());
            m_logger.debug(String.format("Backgrounder is restricted to job types: %s", restrictionValues));

            final Set<String> flowStrings = BackgroundJobType.FLOWS.stream().map(r -> r.name()).collect(Collectors.toSet());
            return flowStrings.containsAll(restrictionValues) || restrictionValues.contains(BackgroundJobNodeRole.FLOWS.getZKNodeRoleStr());
        });
        // Hyper can always use prep cores, while components without an entry never can.
        put(ComponentConfiguration.HYPER, () -> true);
    }};

}
