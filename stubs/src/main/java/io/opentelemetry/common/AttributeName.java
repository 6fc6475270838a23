// Stand-in for an in-house addition to the OpenTelemetry API: attribute names, which are plain
// strings in opentelemetry-api 0.8.0.
package io.opentelemetry.common;

public final class AttributeName
{
    private AttributeName()
    {
    }

    public static String create(String name)
    {
        return name;
    }

    public static final class Standard
    {
        public static final String USER_NAME = "user.name";
        public static final String USER_EMAIL = "user.email";
        public static final String USER_LUID = "user.luid";
        public static final String SITE_LUID = "site.luid";
        public static final String SITE_ROLE = "site.role";
        public static final String SITE_ROLE_ID = "site.role_id";
        public static final String DOMAIN_ID = "domain.id";
        public static final String SYSTEM_USER_ID = "system_user.id";

        private Standard()
        {
        }
    }
}
