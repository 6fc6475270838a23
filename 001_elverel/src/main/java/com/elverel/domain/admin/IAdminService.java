/*
 * Declares the administrative service contract: listing hosts and worker processes, reading
 * overall and per-process status, fetching server settings in authenticated and unauthenticated
 * forms, and answering whether individual server features are on.
 */
package com.elverel.domain.admin;

import com.elverel.domain.exception.ServerErrorException;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;

public interface IAdminService {

  List<String> getAllHosts();

  List<IWorkerProcessInfo> getAllWorkerProcessInfos(IAuthenticatedUser authUser, boolean includeZk);

  ISystemStatus getSystemStatus(IAuthenticatedUser authUser, boolean adminConsole) throws Exception;

  /**
   * A single worker process is addressed by host, worker type string and instance id, and the call
   * may throw any Exception.
   */
  IWorkerProcessStatus getWorkerProcessStatus(IAuthenticatedUser authUser, String serverHost, String workerType, int instanceId) throws Exception;

  IServerSettings getServerSettings(IAuthenticatedUser authUser) throws ServerErrorException;
  /**
   * Unlike getServerSettings, this variant takes no user and declares no checked exception.
   */
  IServerSettingsUnauthenticated getServerSettingsUnauthenticated();

  boolean isGuestEnabledOnServer();

  boolean isFlowsEnabledOnServer();

  boolean isExtractEncryptionEnabled();

  boolean isPersonalSandboxEnabledOnServer();

  boolean isCatalogingEnabledOnServer();

  boolean isExtractQueryConfigurationFeatureSupported();

  boolean isRunNowEnabledOnServer();
  
  boolean isLinkedTaskSchedulingEnabledOnServer();

  boolean isLinkedTaskRunNowEnabledOnServer();

  boolean isFlowParametersEnabledOnServer();

  boolean isFlowParametersAnyTypeEnabledOnServer();
  
}
