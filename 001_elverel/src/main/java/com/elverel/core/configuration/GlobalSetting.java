/*
 * Defines the fixed catalogue of global settings: each Setting constant pairs the string key used
 * to store or look up the setting with a Type that says how its value is to be read. A static map
 * built once, when the enum is initialised, lets fromString turn a stored key back into its
 * constant. toString turns a constant into that same key, so the two are inverses for every listed
 * setting.
 */
package com.elverel.core.configuration;

import com.google.common.collect.Maps;

import java.util.Map;

public class GlobalSetting {

    /**
     * Value kinds a setting can carry; each Setting constant below names one of them.
     */
    public enum Type {
        BOOLEAN,
        LANGUAGE,
        LOCALE,
        URL,
        TIMESTAMP,
        STRING,
        FULLY_QUALIFIED_URL,
        UNKNOWN
    }

    /**
     * Constant identifiers and stored keys do not always match: ENABLE_REFRESH_TOKENS is stored as
     * refresh_tokens_enabled and LINKED_TASKS_ENABLED as linked_task_scheduling_enabled, so
     * lookups must go through the key string, not the Java constant name.
     */
    public enum Setting {
        EMBEDDED_CREDENTIALS("embedded_credentials", Type.BOOLEAN),
        ALLOW_SCHEDULING("allow_scheduling", Type.BOOLEAN),
        REMEMBER_PASSWORDS_FOREVER("remember_passwords_forever", Type.BOOLEAN),
        REMEMBER_ACCESS_TOKENS_FOREVER("remember_access_tokens_forever", Type.BOOLEAN),
        EXTRACT_ENGINE_ENABLED("extract_engine_enabled", Type.BOOLEAN),
        WEBOPS_ALLOW_NEW_ACCOUNT_SIGNUP("webops_allow_new_account_signup", Type.BOOLEAN),
        WEBOPS_ALLOW_PUBLISHING("webops_allow_publishing", Type.BOOLEAN),
        WEBOPS_MAINTENANCE_MODE("webops_maintenance_mode", Type.BOOLEAN),
        WEBOPS_BACKUP_MODE("webops_backup_mode", Type.BOOLEAN),
        ENABLE_GUEST("enable_guest", Type.BOOLEAN),
        START_PAGE_URI("start_page_uri", Type.URL),
        LANGUAGE_ID("language_id", Type.LANGUAGE),
        LOCALE_ID("locale_id", Type.LOCALE),
        ALLOW_CONTENT_ADMINS("allow_content_admins", Type.BOOLEAN),
        MANAGED_KEYCHAINS("managed_keychains", Type.BOOLEAN),
        DO_NOT_REAP_EXTRACTS_BEFORE("do_not_reap_extracts_before", Type.TIMESTAMP),
        EMERGENCY_PERF_MODE("emergency_perf_mode", Type.BOOLEAN),
        ENABLE_REFRESH_TOKENS("refresh_tokens_enabled", Type.BOOLEAN),
        ALLOW_EXTENSIONS("allow_extensions", Type.BOOLEAN),
        ALLOW_EXTERNAL_SERVICES("allow_external_services", Type.BOOLEAN),
        NO_NEW_BACKGROUND_JOBS_BEFORE("no_new_background_jobs_before", Type.TIMESTAMP),
        ENABLE_METADATA_INGESTION("enable_metadata_ingestion", Type.BOOLEAN),
        USE_SITE_WIDE_METADATA_SCOPE("use_site_wide_metadata_scope", Type.BOOLEAN),
        PERSONAL_SANDBOX_ENABLED("personal_sandbox_enabled", Type.BOOLEAN),
        PERSONAL_SANDBOX_BY_DEFAULT_ENABLED("personal_sandbox_by_default_enabled", Type.BOOLEAN),
        SIGN_IN_NOTE_TEXT("sign_in_note_text", Type.STRING),
        SIGN_IN_NOTE_URL("sign_in_note_url", Type.FULLY_QUALIFIED_URL),
        WELCOME_CHANNEL_ENABLED_FOR_SERVER("welcome_channel_enabled_for_server", Type.BOOLEAN),
        WELCOME_CHANNEL_SERVER_FOOTER("welcome_channel_server_footer", Type.STRING),
        CATALOG_LICENSED("catalog_licensed", Type.BOOLEAN),
        RUN_NOW_ENABLED("run_now_enabled", Type.BOOLEAN),
        FIX_SLASH_DIRECTION_STARTED("fix_slash_direction_started", Type.BOOLEAN),
        REMOVE_TABLE_POUND_SIGN_STARTED("remove_table_pound_sign_started", Type.BOOLEAN),
        DB_SVC_BIG_QUERY_HOST_STARTED("db_svc_big_query_host_started", Type.BOOLEAN),
        DB_SVC_GOOGLE_SHEETS_NAME_STARTED("db_svc_google_sheets_name_started", Type.BOOLEAN),
        DB_SVC_DELETE_ORPHANED_EMBEDDED_STARTED("db_svc_delete_orphaned_embedded_started", Type.BOOLEAN),
        LINKED_TASKS_ENABLED("linked_task_scheduling_enabled", Type.BOOLEAN),
        LINKED_TASK_RUN_NOW_ENABLED("linked_task_run_now_enabled", Type.BOOLEAN),
        BG_GOVERNANCE_EXTRACT_CONCURRENCY_LIMIT("bg_governance_extract_concurrency_limit", Type.STRING), 
        BG_GOVERNANCE_SUBSCRIPTION_CONCURRENCY_LIMIT("bg_governance_subscription_concurrency_limit", Type.STRING), 
        BG_GOVERNANCE_FLOWS_CONCURRENCY_LIMIT("bg_governance_flows_concurrency_limit", Type.STRING), 
        BG_GOVERNANCE_RUNTIME_LIMIT("bg_governance_runtime_limit", Type.STRING), 
        BG_GOVERNANCE_NEXT_RESET_AT("bg_governance_next_reset_at", Type.STRING),
        FLOW_PARAMETERS_ENABLED("flow_parameters_enabled", Type.BOOLEAN),
        FLOW_PARAMETERS_ANY_TYPE_ENABLED("flow_parameters_any_type_enabled", Type.BOOLEAN);

        /**
         * This public field holds the stored key and is separate from Enum.name(), which still
         * returns the Java constant name; for ENABLE_REFRESH_TOKENS the field gives
         * refresh_tokens_enabled while name() gives ENABLE_REFRESH_TOKENS.
         */
        public final String name;
        public final Type type;
        private static final Map<String, Setting> NAME_TYPE_MAPPING = Maps.newHashMap();

        static {
            // Enum static initialisers run after all constants exist, so values() is complete
            // here. The keys are all distinct; a duplicate key added later would silently replace
            // the earlier constant in the map.
            for (Setting e : values()) {
                NAME_TYPE_MAPPING.put(e.name, e);
            }
        }

        Setting(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Returns null for any key not in the table, including null and differently cased input,
         * since this is a plain HashMap lookup; for example fromString("locale_id") gives
         * LOCALE_ID but fromString("LOCALE_ID") gives null.
         */
        public static Setting fromString(String name) {
            return NAME_TYPE_MAPPING.get(name);
        }
    }
}
