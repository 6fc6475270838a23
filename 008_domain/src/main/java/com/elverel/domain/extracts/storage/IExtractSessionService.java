/*
 * Contract for extract sessions, each identified by a session id string together with an
 * IExtractSession.SessionType. Callers link an ExtractStorageItemSet to a session, read that set
 * back as an Optional, and delete sessions. Deletion works one session at a time, against a list
 * of current session guids, or by an age in days.
 */
package com.elverel.domain.extracts.storage;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Manages extract sessions, which temporarily link workbooks or data sources to extracts.
 */
public interface IExtractSessionService {

    Optional<ExtractStorageItemSet> getExtractsAssociatedWithSession(String sessionId, IExtractSession.SessionType sessionType);

    int deleteSessionsCreatedBeforeDBStart();

    void deleteDeadExtractSessions(List<String> currentExtractSessionGuids, IExtractSession.SessionType sessionType);

    void deleteExtractSession(String sessionId, IExtractSession.SessionType sessionType);

    void associateExtractsWithSession(IAuthenticatedUser user,
                                      ExtractStorageItemSet extracts,
                                      String sessionId,
                                      IExtractSession.SessionType sessionType,
                                      boolean mappedPath);

    /**
     * Returns Object, so callers must cast the result to whatever model the implementation builds.
     */
    Object getSetSessionExtractsPresModel(int siteId, ExtractStorageItemSet extracts);

    void setNativeSessionExtracts(int siteId, ExtractStorageItemSet baseExtracts, String sessionId);
    /**
     * Overload taking pointers keyed by Integer instead of a whole ExtractStorageItemSet.
     */
    void setNativeSessionExtracts(int siteId, Map<Integer,ExtractPointer> extracts, String sessionId);

    int cleanInactiveExtractSessions(int inactiveSessionsDays);
    int cleanInactiveExtractSessions(int inactiveSessionsDays, IExtractSession.SessionType sessionType);
    int cleanOldExtractSessions(int createdDaysAgo, IExtractSession.SessionType sessionType);
}
