/*
 * Runs a caller's action and then, whether it returned or threw, records one audit event per item
 * from the data builder. Each event gets the actor's id and site namespace, and is marked failed
 * through the helpers when the action threw a RuntimeException. The action's result or exception
 * passes through unchanged.
 */
package com.elverel.auditing.events;

import com.elverel.auditing.IUserAuditHistoryEventBuilder;
import com.elverel.auditing.IUserAuditHistoryEventData;
import com.elverel.auditing.IUserAuditHistoryEventDataBuilder;
import com.elverel.auditing.IUserAuditHistoryEventHelpers;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.function.Supplier;

/**
 * Runs an action and records an audit event for each event data, marked failed when the action
 * threw.
 */
public class AuditHistoryEventWrapper {

    /**
     * Null when built from an id and site alone; record receives it as is.
     */
    private final IAuthenticatedUser m_actor;
    private final int m_actorUserId;
    private final String m_siteUrlNamespace;
    private final IUserAuditHistoryEventDataBuilder m_dataBuilder;
    private final IUserAuditHistoryEventHelpers m_helpers;

    public AuditHistoryEventWrapper(IAuthenticatedUser actor, IUserAuditHistoryEventDataBuilder dataBuilder,
            IUserAuditHistoryEventHelpers helpers) {
        // The id and site are read from the actor once, here, and not again at audit time.
        this(actor, actor.getUserId(), actor.getSiteUrlNamespace(), dataBuilder, helpers);
    }

    public AuditHistoryEventWrapper(int actorUserId, String siteUrlNamespace,
            IUserAuditHistoryEventDataBuilder dataBuilder, IUserAuditHistoryEventHelpers helpers) {
        this(null, actorUserId, siteUrlNamespace, dataBuilder, helpers);
    }

    private AuditHistoryEventWrapper(IAuthenticatedUser actor, int actorUserId, String siteUrlNamespace,
            IUserAuditHistoryEventDataBuilder dataBuilder, IUserAuditHistoryEventHelpers helpers) {
        m_actor = actor;
        m_actorUserId = actorUserId;
        m_siteUrlNamespace = siteUrlNamespace;
        m_dataBuilder = dataBuilder;
        m_helpers = helpers;
    }

    public <T> T audit(Supplier<T> action) {
        // Set only in the catch block, so it tells the finally block whether the action failed.
        RuntimeException failure = null;
        try {
            // The finally block runs after the action returns, before the value reaches the
            // caller.
            return action.get();
        } catch (RuntimeException e) {
            failure = e;
            // Rethrown unchanged; the finally block still records the events first.
            throw e;
        } finally {
            // build() is called only after the action has finished or thrown; an empty list
            // records nothing.
            for (IUserAuditHistoryEventData data : m_dataBuilder.build()) {
                IUserAuditHistoryEventBuilder builder = m_helpers.getUserAuditHistoryEventBuilder(data)
                        .withActor(m_actorUserId, m_siteUrlNamespace);
                // Only a RuntimeException sets failure; an Error still reaches this block with
                // failure null, so its events keep SUCCESS.
                if (failure != null) {
                    m_helpers.handleException(builder, failure);
                }
                m_helpers.record(m_actor, builder);
            }
        }
    }
}
