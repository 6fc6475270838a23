/*
 * Groups every BackgroundJobType into named sets, each with a display name, a localization key and
 * a flag for whether the notes field is exposed. SYSTEM is declared empty and, once the other
 * constants exist, a static block fills it with every job type not listed elsewhere, so a lookup
 * by a non-null job type always resolves to some set. Lookups run by display name or by job type,
 * and allNonSystemJobTypes streams the explicitly grouped types.
 */
package com.elverel.domain.backgroundjobs;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum BackgroundJobTypeSet {

  ACCELERATION("Acceleration", "backgrounder.job.type.set.acceleration", true, BackgroundJobType.MaterializeViews),
  BRIDGE("Bridge", "backgrounder.job.type.set.bridge", true, BackgroundJobType.RefreshExtractsViaBridge, BackgroundJobType.IncrementExtractsViaBridge),
  EXTRACT("Extract", "backgrounder.job.type.set.extract", true,
          BackgroundJobType.RefreshExtracts, BackgroundJobType.IncrementExtracts, BackgroundJobType.CreateExtracts, BackgroundJobType.CreateExtractsWebAuth,
          BackgroundJobType.UpdateUploadedFile, BackgroundJobType.ExtractServiceFullRefreshExtractTask,
          BackgroundJobType.ExtractServiceIncrementExtractTask, BackgroundJobType.ExtractServiceCreateExtractTask),
  FLOW("Flow", "backgrounder.job.type.set.flow", true, BackgroundJobType.RunFlow),
  SUBSCRIPTION("Subscription", "backgrounder.job.type.set.subscription", true, BackgroundJobType.SendSingleSubscription),
  ENCRYPTION("Encryption", "backgrounder.job.type.set.encryption", true,
          BackgroundJobType.EncryptExtracts, BackgroundJobType.DecryptExtracts, BackgroundJobType.RekeyExtracts,
          BackgroundJobType.EncryptFlows, BackgroundJobType.DecryptFlows, BackgroundJobType.RekeyFlows),
  SYSTEM("System", "backgrounder.job.type.set.system", false);

  private String m_name;
  /**
   * Not final because the static block replaces SYSTEM's empty array after construction.
   */
  private BackgroundJobType[] m_jobTypes;
  private String m_localizationKey;
  private boolean m_notesFieldExposed;

  static {
    // Any new BackgroundJobType not assigned to a set will be added to the SYSTEM set.
    Set<BackgroundJobType> systemTypes = Arrays.stream(BackgroundJobType.values()).collect(Collectors.toSet());
    // Enum static blocks run after all constants are constructed, so each set's m_jobTypes is
    // already populated here; every type listed in a non-SYSTEM set is removed from the full set
    // of values.
    Arrays.stream(values())
            .filter(s -> s != SYSTEM)
            .forEach(s -> systemTypes.removeAll(Arrays.stream(s.m_jobTypes).collect(Collectors.toSet())));
    // The remainder comes from a hash set, so the order of SYSTEM's array does not follow the
    // declaration order of BackgroundJobType.
    SYSTEM.m_jobTypes = systemTypes.toArray(new BackgroundJobType[0]);
  }

  BackgroundJobTypeSet(final String name, final String localizationKey, final boolean notesFieldExposed, final BackgroundJobType ... types) {
    m_name = name;
    m_localizationKey = localizationKey;
    m_notesFieldExposed = notesFieldExposed;
    m_jobTypes = types;
  }

  public BackgroundJobType[] getJobTypes() {
    return m_jobTypes;
  }

  public List<String> getJobTypeStrings() {
    return Arrays.stream(m_jobTypes).map(BackgroundJobType::getJobType).collect(Collectors.toList());
  }

  public String getName() {
    return m_name;
  }

  public boolean isNotesFieldExposed() {
    return m_notesFieldExposed;
  }

  /**
   * A null type returns false; identity comparison is enough for enum values.
   */
  public boolean contains(final BackgroundJobType targetType) {
    if (targetType == null) return false;
    return Arrays.stream(m_jobTypes).anyMatch(type -> type == targetType);
  }

  public String getLocalizationKey() {
    return m_localizationKey;
  }

  /**
   * Matches the display name exactly and case-sensitively, so "Extract" yields EXTRACT but
   * "extract" yields null.
   */
  public static BackgroundJobTypeSet fromJobTypeSetNameString(String name) {
    if (name == null) return null;
    return Arrays.stream(BackgroundJobTypeSet.values())
            .filter(s -> s.m_name.equals(name))
            .findFirst()
            .orElse(null);
  }

  /**
   * Returns the first set in declaration order that contains the type, so a type listed in two
   * sets resolves to the earlier one.
   */
  public static BackgroundJobTypeSet fromJobType(BackgroundJobType jobType) {
    if (jobType == null) return null;
    return Arrays.stream(BackgroundJobTypeSet.values())
            .filter(s -> s.contains(jobType))
            .findFirst()
            //This should never happen, we dynamically assign any jobTypes to a set in a static block
            .orElseThrow(() -> new IllegalArgumentException("Failed to find type set for job. This should never happen."));
  }

  /**
   * A type listed in more than one non-SYSTEM set appears once per set in this stream.
   */
  public static Stream<BackgroundJobType> allNonSystemJobTypes() {
    return Arrays.stream(BackgroundJobTypeSet.values())
            .filter(s -> s != SYSTEM)
            .map(BackgroundJobTypeSet::getJobTypes)
            .flatMap(Arrays::stream);
  }
}
