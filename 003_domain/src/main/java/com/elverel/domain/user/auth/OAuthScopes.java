/*
 * Maps each OAuth scope constant to a fixed scope string, and toString returns that string, so a
 * constant prints as its scope text.
 */
package com.elverel.domain.user.auth;

public enum OAuthScopes
{
    NO_ACCESS(""),
    /**
     * The scope strings have three colon-separated parts, and this one uses wildcards for the last
     * two.
     */
    UNRESTRICTED_ACCESS("tableau:*:*"),

    /**
     * These are the view embedding scopes, and each entry below names one more view feature under
     * the same prefix.
     */
    VIEWS_EMBED("tableau:views:embed"),
    VIEWS_EMBED_BASE("tableau:views:view"),
    VIEWS_EMBED_MANAGE_METRICS("tableau:views:manage_metrics"),
    VIEWS_EMBED_MANAGE_ALERTS("tableau:views:manage_alerts"),
    VIEWS_EMBED_MANAGE_COMMENTS("tableau:views:manage_comments"),
    VIEWS_EMBED_SHARING("tableau:views:sharing"),
    VIEWS_EMBED_DOWNLOAD("tableau:views:download"),
    VIEWS_EMBED_DOWNLOAD_IMAGE("tableau:views:download_image"),
    VIEWS_EMBED_DOWNLOAD_SUMMARY_DATA("tableau:views:download_summary"),
    VIEWS_EMBED_DOWNLOAD_FULL_DATA("tableau:views:download_full"),
    VIEWS_EMBED_DOWNLOAD_FILE("tableau:views:download_file"),
    VIEWS_EMBED_ASK_DATA("tableau:views:ask_data"),
    VIEWS_EMBED_EXPLAIN_DATA("tableau:views:explain_data"),
    METRICS_EMBED("tableau:metrics:embed"),
    METRICS_READ("tableau:metrics:read"),
    PROJECTS_READ("tableau:projects:read"),
    USERS_READ("tableau:users:read");


    private final String m_scope;

    OAuthScopes(final String scope)
    {
        m_scope = scope;
    }

    /**
     * This returns the scope string instead of the constant name, so string concatenation and
     * joining give scope text, while name() still gives the constant.
     */
    @Override
    public String toString()
    {
        return m_scope;
    }
}
