/*
 * A mutable pair of site settings that limit how many views can be accelerated. Both values are
 * boxed and may be null, so turning a null getter result into a boolean or int throws
 * NullPointerException.
 */
package com.elverel.domain.materializedviews;

public class MaterializedViewsSiteSettings {
    private Boolean m_viewsLimitPerSiteForAccelerationEnabled;
    private Integer m_viewsLimitPerSiteForAcceleration;

    public MaterializedViewsSiteSettings(Boolean viewsLimitPerSiteForAccelerationEnabled, Integer viewsLimitPerSiteForAcceleration) {
        m_viewsLimitPerSiteForAccelerationEnabled = viewsLimitPerSiteForAccelerationEnabled;
        m_viewsLimitPerSiteForAcceleration = viewsLimitPerSiteForAcceleration;
    }

    public Boolean getViewsLimitPerSiteForAccelerationEnabled() {
        return m_viewsLimitPerSiteForAccelerationEnabled;
    }

    public Integer getViewsLimitPerSiteForAcceleration() {
        return m_viewsLimitPerSiteForAcceleration;
    }

    /**
     * The setters do no validation, and the flag and the limit can be changed independently of
     * each other.
     */
    public void setViewsLimitPerSiteForAccelerationEnabled(Boolean viewsLimitPerSiteForAccelerationEnabled) {
        this.m_viewsLimitPerSiteForAccelerationEnabled = viewsLimitPerSiteForAccelerationEnabled;
    }

    public void setViewsLimitPerSiteForAcceleration(Integer viewsLimitPerSiteForAcceleration) {
        this.m_viewsLimitPerSiteForAcceleration = viewsLimitPerSiteForAcceleration;
    }
}
