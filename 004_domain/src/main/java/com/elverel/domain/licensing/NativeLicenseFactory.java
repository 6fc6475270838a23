package com.elverel.domain.licensing;

import com.google.common.base.Supplier;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;
import com.elverel.environment.ContainerEnvironmentInfo;
import com.elverel.license.dll.Criteria;
import com.elverel.license.dll.License;
import com.elverel.license.dll.LicenseCachingVerifierPtr;
import com.elverel.license.dll.Product;
import com.elverel.license.dll.ServerLicensingMode;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * This package-private factory creates the native licensing objects needed for calls into
 *   {@code com.elverel.license.dll.License}.
 *   
 *   It builds the {@link com.elverel.license.dll.Criteria} for the capacity-only case and for the
 *   general server case, the verifier strategy, and the caching verifier created from that strategy.
 *  
 *   NOTE: Creating the verifier strategy reads the ASR files from disk.
 */
final class NativeLicenseFactory {

  /**
   * Both ASR files are read from the licensing.asr.dir directory as UTF-8 whenever a verifier
   * strategy is created.
   */
  private static final String TRIAL_ASR_FILE = "server_trial.asr";
  private static final String INITIALIZER_ASR_FILE = "initializer.asr";
  
  public static final String FEATURE_FLAG_ATR_FOR_SERVER_V1 = "AtrForServerV1";

  private static final String SERVERAUTHORIZATIONTORUN_ENABLED = "serverauthorizationtorun.enabled";
  private static final String ACTIVATION_SERVICE_REQUESTED_DURATION_SECONDS = "activationservice.requested_duration_seconds";
  /**
   * Also used when the configured duration is negative or cannot be read.
   */
  private static final int ACTIVATION_SERVICE_DEFAULT_DURATION_SECONDS = 0;
  private static final String PUBLIC_ENABLED = "public.enabled";
  private static final String SAAS_ENABLED = "saas.enabled";

  /**
   * Creates a {@code Criteria} for the verifier product.
   * Fills the appropriate criteria from {@code app} for the service product, and associates the {@code server} string
   *   as sort of a product line of the verifier.
   * 
   * @param server String that represents the verifier or other product line to use.  Likely from
   *               {@link com.elverel.license.dll.Product}
   */
  private static Criteria createCriteria(final IAppConfig app, final String server) {

    String oemName = "";
    final String product = String.format("%s%s", oemName, server);

    return criteriaHelper(app, product);
  }

  /**
   * Returns a caching verifier created from the supplied strategy.  If {@code retryOnSetupEnabled} is passed as
   * true, retries the license check up to the configured number of tries, sleeping between tries, until the
   * verifier no longer needs a license.
   * 
   * @param app the app conf to get params from, for the time to set up the verifier, primarily
   * @param retryOnSetupEnabled option of whether to retry until a license is found.
   * @param strategySupplier the supplier for making the strategy
   * @return the created LicenseCachingVerifierPtr
   */
  static LicenseCachingVerifierPtr createCachingVerifier(final IAppConfig app,
                                                         final Logger logger,
                                                         final boolean retryOnSetupEnabled,
                                                         final Supplier<VerifierStrategyWrapper> strategySupplier) {

    // The supplier is called exactly once, and the verifier always uses the server criteria, with
    // or without retries.
    final LicenseCachingVerifierPtr verifier = 
        License.CreateCachingVerifierFromStrategy(getServerCriteria(app), strategySupplier.get().getNativePtr());
    
    if(retryOnSetupEnabled) {
      // There is always at least one try, even if licensing.tries is 0 or negative. Negative sleep
      // settings count as 0.
      final int totalTries = Math.max(app.getInt("licensing.tries"), 1);
      final double sleepBetweenTries = Math.max(app.getDouble("licensing.sleep_between_tries"), 0.0);
      final double randomExtraSleep = Math.max(app.getDouble("licensing.random_extra_sleep"), 0.0);
      int tried = 0;
      final Random rand = new Random();
      // The loop stops as soon as a license is found. Sleeps happen only between tries, never
      // after the last one.
      while (tried < totalTries) {
        if (!verifier.NeedLicense()) break;

        tried++;

        if (tried < totalTries && (sleepBetweenTries > 0.0 || randomExtraSleep > 0.0)) {
          try {
            // For example, a sleep of 2.0 and a random extra of 3.0 wait from 2000 ms up to, but
            // not including, 5000 ms.
            Thread.sleep((long) ((sleepBetweenTries + rand.nextDouble() * randomExtraSleep) * 1000.0));
          } catch (InterruptedException e) {
            logger.error("Interrupted while waiting to attempt licensing validation");
            // An interrupt ends the retries, and the warning below is then logged.
            tried = totalTries;
          }
        }
      }

      // This is reached only when every try still needed a license, or after an interrupt.
      if (tried >= totalTries) logger.warn("No Licenses found.");
    } else {
        logger.info("Bypassing license retry on verifier setup. It's possible, although exceedingly unlikely that " +
                    "this may cause erroneous No License responses for a brief (less than 45s) period of time .");
    }

    return verifier; 
  }

  /**
   * Helper function for getting what is usually called a "Criteria" constructed with the most common configuration options
   * from {@code app}, for the given {@code product}.
   *
   * @param app
   * @param product A string that at the very least represents the product line, but can be much more specific than that
   * @return Criteria object to use in getting or using the licensing information for e.g. capacity or subagreement
   */
  private static Criteria criteriaHelper(final IAppConfig app, final String product) {

    final String appVersion = app.getString("version.rstr");

    // Only the major version is used; for example "12.3.4" gives 12. A non-numeric first segment
    // throws NumberFormatException.
    License.SetOEMAppVersion(Integer.parseInt(appVersion.split("\\.")[0]));
    final String oemName = License.GetOEMAppName();

    final String currentVersion = app.getString("version.current");
    final String buildDate = app.getString("version.build.date");
    // 2 selects authorization to run, 1 the license file
    final int licenseType = isServerATREnabled(app, null) ? 2 : 1;

    // The build date must be yyyy-MM-dd and is parsed as midnight in the JVM default time zone.
    // Any other format ends in TableauRuntimeException.
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    try {
      long msSinceEpochUtc = convertToCalendar(dateFormat.parse(buildDate)).getTimeInMillis();
      return new Criteria(product, oemName, currentVersion, msSinceEpochUtc, appVersion, licenseType);
    }
    catch (ParseException e) {
      throw new TableauRuntimeException("When trying to fetch the license criteria, the Java build date of in app config " +
        buildDate + " is not in the expected format of yyyy-MM-dd.",
        new ServerStatusInfo(new TableauErrorCode(806431762),
          TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), e);
    }
  }

  /**
   * Creates a capacity-only type of Criteria, for use with the CapacityVerifier of the LicenseVerifier product.
   * 
   * @param app the app conf for the Criteria
   * @return Criteria for use with Capacity information
   */
  static Criteria createCapacityCriteria(final IAppConfig app) {

    // Differs from getServerCriteria only in the product string.
    return createCriteria(app, Product.getCAPACITY());
  }

  /**
   * Creates the generic Criteria for use with most of the interfaces out there from the License package.
   * 
   * @param app the app conf for the Criteria.
   * @return Criteria for use with most any other non-capacity information
   */
  static Criteria getServerCriteria(final IAppConfig app) {

    return createCriteria(app, Product.getSERVER());
  }

  /**
   * Creates a VerifierStrategy that is usable as a constructor parameter to any CreateVerifierFromStrategy() type of function.
   * 
   * @param app the app conf to pull from for pretty much anything except the ATR read/write settings.  The
   *            readEnabled/writeEnabled take care of those
   * @param logger for messaging.
   * 
   * @return VerifierStrategyWrapper that can then be passed into the actual Verifier Constructors, or other functions
   */
  static VerifierStrategyWrapper createVerifierStrategy(
    final IAppConfig app,
    final Logger logger,
    final boolean readEnabled,
    final boolean writeEnabled)
  {
    String trialAsr, initialAsr;

    // Read in the files to be fed into License.CreateServerVerifierStrategy()
    Path asrBasePath = Paths.get(app.getString("licensing.asr.dir"));
    // If either file cannot be read, no strategy is built and the IOException is wrapped in
    // TableauRuntimeException.
    try {
      trialAsr = FileUtils.readFileToString(asrBasePath.resolve(TRIAL_ASR_FILE).toFile(), "UTF-8");
      initialAsr = FileUtils.readFileToString(asrBasePath.resolve(INITIALIZER_ASR_FILE).toFile(), "UTF-8");
    } catch (IOException ex){
      throw new TableauRuntimeException("Unable to read from asr file for licensing",
          new ServerStatusInfo(new TableauErrorCode(-206783521),
                               TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), ex);
    }

    ServerLicensingMode currentServerLicensingMode = new ServerLicensingMode();

    // Always non-negative: a negative or unreadable value falls back to the default.
    final int configuredDurationInSeconds = getServerAtrDuration(app,
                                                                 ACTIVATION_SERVICE_REQUESTED_DURATION_SECONDS,
                                                                 ACTIVATION_SERVICE_DEFAULT_DURATION_SECONDS,
                                                                 logger);

    // Set all the ServerLicensingMode params.
    // NOTE that ATR is selectively enabled in this call and the ATR files are also provided.
    currentServerLicensingMode.SetTrialAsr(trialAsr);
    currentServerLicensingMode.SetInitialAsr(initialAsr);
    currentServerLicensingMode.SetLicenseFile(app.getString("licensing.file"));
    currentServerLicensingMode.Setlmreread(app.getString("licensing.app.lmreread"));
    currentServerLicensingMode.SetIsPublic(app.getBool(PUBLIC_ENABLED));
    currentServerLicensingMode.SetIsSaaS(app.getBool(SAAS_ENABLED));
    currentServerLicensingMode.SetServiceAppMode(app.getString("service.app.mode"));
    // This call passes the logger, so the ATR decision inputs are logged when a strategy is
    // created.
    currentServerLicensingMode.SetServerATREnabled(isServerATREnabled(app, logger));
    currentServerLicensingMode.SetServerATRReadEnabled(readEnabled);
    currentServerLicensingMode.SetServerATRWriteEnabled(writeEnabled);
    currentServerLicensingMode.SetServerRunningInContainer(isServerRunningInContainer());
    currentServerLicensingMode.SetDefaultServerAtrDuration(configuredDurationInSeconds);

    return new VerifierStrategyWrapper(License.CreateServerVerifierStrategy(currentServerLicensingMode));
  }
  
  /**
   * Converts {@code date} into a {@link Calendar} for interop with the {@link Criteria} class.
   */
  static Calendar convertToCalendar(final Date date){
    // Keeps the same instant, with a Calendar in the default time zone and locale.
    final Calendar c = Calendar.getInstance();
    c.setTime(date);
    return c;
  }

  private NativeLicenseFactory(){ /* prevent anything from constructing this */ }

  /**
   * A negative value is replaced silently, but a failed read is logged as a warning before falling
   * back to the default.
   */
  private static int getServerAtrDuration(final IAppConfig app, final String key, final int defaultValue, final Logger logger) {
    int configuredDuration = defaultValue;
    try {
      configuredDuration = app.getInt(key);
      if (configuredDuration < 0) {
        configuredDuration = defaultValue;
      }
    } catch(Exception e) {
      logger.warn(String.format("Problem while reading '%s' configuration", key), e);
    }

    return configuredDuration;
  }

  private static boolean isServerRunningInContainer() {
    return ContainerEnvironmentInfo.isOnPremContainerEnabled();
  }

  /**
   * Returns true if Server ATR is enabled, else false.
   *
   * @param app
   * @return true if ATR gated feature should restrict the actions of the server.
   */
  private static boolean isServerATREnabled(IAppConfig app, final Logger logger) {
    // todo revisit this.  do we need this feature flag and this function. can i just replace all of this with the logic of server auth to run and throw away the function?
    final boolean featureFlagEnabled = FeatureFlags.isFeatureFlagSet(app, FEATURE_FLAG_ATR_FOR_SERVER_V1);
    final boolean serverAuthorizationToRunEnabled = app.getBool(SERVERAUTHORIZATIONTORUN_ENABLED);
    final boolean isPublic = app.getBool(PUBLIC_ENABLED);
    final boolean isSaaS = app.getBool(SAAS_ENABLED);
    // ATR is on only when both the feature flag and the config switch are set, and the server is
    // neither public nor SaaS.
    final boolean serverAtrEnabled = featureFlagEnabled && serverAuthorizationToRunEnabled && !isPublic && !isSaaS;

    // criteriaHelper passes null to skip this logging.
    if (logger != null) {
      logger.info("Feature Flag: " + FEATURE_FLAG_ATR_FOR_SERVER_V1 + " is " + featureFlagEnabled);
      logger.info("Server Authorization To Run is enabled : " + serverAuthorizationToRunEnabled);
      logger.info("Is Public: " + isPublic);
      logger.info("Is Online: " + isSaaS);
      logger.info("Server ATR Enabled: " + serverAtrEnabled);
    }
    return serverAtrEnabled;
  }
}
