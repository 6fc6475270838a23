/*
 * Collects a job's queueing settings through a builder that writes straight into one private
 * instance. builder(type) fixes the type, and each with* call sets one optional field and returns
 * the same builder. build hands back that very instance, so any with* call made after build still
 * changes the params already returned.
 */
package com.elverel.domain.backgroundjobs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a job is queued with: its type, and optionally its site, priority (lower runs first; the
 * type's default when unset), serial collection (jobs sharing one run one at a time) and arguments.
 */
public final class BackgroundJobParams {

    private final BackgroundJobType m_type;
    private Integer m_siteId;
    private Integer m_priority;
    private Integer m_serialCollectionId;
    /**
     * Starts as an empty list, so getArgs returns an empty list, not null, when withArgs is never
     * called.
     */
    private List<Object> m_args = Collections.emptyList();

    private BackgroundJobParams(BackgroundJobType type) {
        m_type = type;
    }

    public static Builder builder(BackgroundJobType type) {
        return new Builder(new BackgroundJobParams(type));
    }

    public BackgroundJobType getType() {
        return m_type;
    }

    public Integer getSiteId() {
        return m_siteId;
    }

    public Integer getPriority() {
        // An unset priority falls back to the type's default on every read, so withPriority(null)
        // restores the default.
        return m_priority != null ? m_priority : m_type.getDefaultPriority();
    }

    public Integer getSerialCollectionId() {
        return m_serialCollectionId;
    }

    public List<Object> getArgs() {
        return m_args;
    }

    public static final class Builder {
        private final BackgroundJobParams m_params;

        private Builder(BackgroundJobParams params) {
            m_params = params;
        }

        public Builder withSiteId(Integer siteId) {
            m_params.m_siteId = siteId;
            return this;
        }

        public Builder withPriority(Integer priority) {
            m_params.m_priority = priority;
            return this;
        }

        public Builder withSerialCollectionId(Integer serialCollectionId) {
            m_params.m_serialCollectionId = serialCollectionId;
            return this;
        }

        public Builder withArgs(Object... args) {
            // Arrays.asList gives a fixed-size list over the varargs array, so withArgs() with no
            // arguments yields an empty list.
            m_params.m_args = Arrays.asList(args);
            return this;
        }

        public BackgroundJobParams build() {
            return m_params;
        }
    }
}
