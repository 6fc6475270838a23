-- The schema of the program and the reference rows of a fresh install. Run at every start: each statement leaves what exists alone.
CREATE TABLE IF NOT EXISTS sites (id serial not null, name varchar(255) not null, url_namespace varchar(255) not null unique, luid uuid not null unique, status varchar(32) not null, user_quota int4, content_admin_mode int4 not null, tier_author_capacity int4, tier_interactor_capacity int4, tier_basic_user_capacity int4, guest_access_enabled boolean not null, support_access_enabled boolean not null, user_visibility_id int4 not null, primary key (id));
INSERT INTO sites (name, url_namespace, luid, status, content_admin_mode, guest_access_enabled, support_access_enabled, user_visibility_id) VALUES ('Default', '', gen_random_uuid(), 'active', 2, false, false, 0) ON CONFLICT DO NOTHING;
-- Auth setting (and SAML email) of a site user (users.id); a site user without a row uses DEFAULT.
CREATE TABLE IF NOT EXISTS site_user_auth_settings (user_id int4 not null, auth_setting varchar(32) not null, email varchar(255), primary key (user_id));
-- Licensing roles: one row per LicensingRoleType id.
CREATE TABLE IF NOT EXISTS licensing_roles (id int4 not null, licensing_roles_count int4, primary key (id));
INSERT INTO licensing_roles (id, licensing_roles_count) VALUES (3, 0), (4, 0), (5, 0), (6, 0), (7, 0), (8, 0) ON CONFLICT (id) DO NOTHING;
-- Tables of the entities (generated from their mappings; each statement leaves what exists alone)
CREATE SEQUENCE IF NOT EXISTS api_tokens_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS asset_list_items_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS asset_lists_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS desktop_reporting_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS domains_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS group_users_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS groups_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS identity_based_activation_reporting_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS password_reset_tokens_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS site_user_prefs_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS system_user_migration_conflicts_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS system_user_migration_conflicts_identity_data_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS system_users_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS user_images_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS user_onboardings_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS user_prefs_id_seq start 1 increment 50;
CREATE SEQUENCE IF NOT EXISTS users_id_seq start 1 increment 50;
CREATE TABLE IF NOT EXISTS api_tokens (id int8 not null, client_name varchar(255), created_timestamp timestamp, hashed_secret varchar(255), revoked_timestamp timestamp, scope varchar(255), token_id uuid not null, user_id int4, primary key (id));
CREATE TABLE IF NOT EXISTS asset_list_items (id int4 not null, added_timestamp timestamp, position int4, site_id int4, useable_id int4, useable_luid uuid, useable_type varchar(255), usedobj_name varchar(255), usedobj_url varchar(255), asset_list_id int4, primary key (id));
CREATE TABLE IF NOT EXISTS asset_lists (id int4 not null, name varchar(255), site_id int4, sync_token varchar(255), owner_id int4, primary key (id));
CREATE TABLE IF NOT EXISTS connected_apps (site_id int4 not null, client_id uuid not null, created_at timestamp, updated_at timestamp, domain_safelist varchar(255), enabled boolean, name varchar(255), project_luid uuid, secret_1_created_at timestamp, secret_1_id uuid, secret_2_created_at timestamp, secret_2_id uuid, unrestricted_embedding boolean, primary key (site_id, client_id));
CREATE TABLE IF NOT EXISTS core_licenses (machine_ip varchar(255) not null, allocated_cores int4, allocated_prep_cores int4, machine_cores int4, update_ts timestamp, primary key (machine_ip));
CREATE TABLE IF NOT EXISTS credentials (id uuid not null, created_at timestamp, updated_at timestamp, asset_key_id int4 not null, secrets text not null, site_id int4 not null, target_auth varchar(255), target_class varchar(255) not null, target_endpoint varchar(255), primary key (id));
CREATE TABLE IF NOT EXISTS desktop_reporting (id int4 not null, action varchar(255), action_key varchar(255), app_version varchar(255), company varchar(255), computer_user_id varchar(255), department varchar(255), domain varchar(255), edition varchar(255), email varchar(255), expiration_date date, first_name varchar(255), host_name varchar(255), last_name varchar(255), last_report_date timestamp, mac_address varchar(255), maintenance_expiration timestamp, os_architecture varchar(255), os_version varchar(255), product_keys varchar(255), product_name varchar(255), registration_date timestamp, serial_number varchar(255), type varchar(255), unique_machine_number varchar(255), primary key (id));
CREATE TABLE IF NOT EXISTS domains (id int4 not null, family varchar(255), name varchar(255), short_name varchar(255), primary key (id));
CREATE TABLE IF NOT EXISTS group_users (id int4 not null, group_id int4 not null, site_id int4, user_id int4 not null, primary key (id));
CREATE TABLE IF NOT EXISTS groups (id int4 not null, created_at timestamp, updated_at timestamp, grant_license_mode varchar(255), system boolean, luid uuid, minimum_site_role_id int4, name varchar(255), site_id int4, domain_id int4, primary key (id));
CREATE TABLE IF NOT EXISTS identity_based_activation_reporting (id int4 not null, atr_chain_id varchar(255), atr_expiration_date timestamp, client_user_name varchar(255), date_activated timestamp, date_atr_failed timestamp, date_atr_issued timestamp, date_last_updated timestamp, date_last_used timestamp, device_fingerprint varchar(255), domain_information varchar(255), hardware_serial_number varchar(255), host_name varchar(255), iba_user_id varchar(255), machine_os varchar(255), product_type varchar(255), product_version varchar(255), registration_custom_field varchar(255), registration_date timestamp, registration_email varchar(255), registration_first_name varchar(255), registration_last_name varchar(255), server_email varchar(255), server_user_name varchar(255), site_id int4, site_luid varchar(255), virtual_machine boolean, primary key (id));
CREATE TABLE IF NOT EXISTS jwt_info (jwt_id varchar(255) not null, issuer varchar(255) not null, expires_at timestamp, primary key (jwt_id, issuer));
CREATE TABLE IF NOT EXISTS oauth_request_tokens (id int4 generated by default as identity, created_at timestamp, updated_at timestamp, asset_key_id int4, db_class varchar(255) not null, db_sub_class varchar(255), is_used boolean not null, request_token varchar(255) not null, token_secret text, primary key (id));
CREATE TABLE IF NOT EXISTS password_reset_tokens (id int4 not null, expires_at timestamp, guid uuid default gen_random_uuid(), hashed_secret varchar(255), salt varchar(255), system_user_id int4 not null, primary key (id));
CREATE TABLE IF NOT EXISTS pkce_tokens (id int8 generated by default as identity, authorization_code bytea not null, code_challenge bytea not null, code_challenge_method varchar(255) not null, expires_at timestamp not null, redeemed_at timestamp, user_id int4 not null, primary key (id));
CREATE TABLE IF NOT EXISTS refresh_tokens (id uuid not null, created_at timestamp, updated_at timestamp, client_id varchar(255) not null, device_id varchar(255), expires_at timestamp not null, hashed_secret varchar(255) not null, last_used_at timestamp, salt varchar(255) not null, scopes varchar(255), session_id varchar(255), system_user_id int4 not null, primary key (id));
CREATE TABLE IF NOT EXISTS saml_assertion_metadata (id int4 generated by default as identity, expires_at timestamp, idp_entity_id varchar(255) not null, saml_assertion_id varchar(255) not null, primary key (id));
CREATE TABLE IF NOT EXISTS sessions (id int4 generated by default as identity, created_at timestamp, updated_at timestamp, expires_at timestamp not null, hashed_secret varchar(255), initiating_user_id int4, oauth_state varchar(255), salt varchar(255), session_id varchar(255) not null, vizql_data text, wg_data text, user_id int4 not null, primary key (id));
CREATE TABLE IF NOT EXISTS site_user_prefs (id int4 not null, notification_enabled boolean, show_metrics_banner boolean, show_welcome_screen boolean, site_id int4, user_id int4 not null, primary key (id));
CREATE TABLE IF NOT EXISTS system_user_identities (identity_uuid uuid not null, created_at timestamp, updated_at timestamp, system_user_id int4 not null, primary key (identity_uuid));
CREATE TABLE IF NOT EXISTS system_user_migration_conflicts (id int4 not null, created_at timestamp, discard_identity boolean, error_message varchar(255), failure_type varchar(255), system_user_id int4, duplicate_system_user_id int4, primary key (id));
CREATE TABLE IF NOT EXISTS system_user_migration_conflicts_identity_data (id int4 not null, sam_account_name varchar(255), display_name varchar(255), distinguished_name varchar(255), domain_fqdn varchar(255), user_principal_name varchar(255), migration_conflict_id int4 not null, primary key (id));
CREATE TABLE IF NOT EXISTS system_users (id int4 not null, created_at timestamp, updated_at timestamp, activated_at timestamp, admin_level int4, asset_key_id int4, auth_user_id varchar(255), deleted_at timestamp, email varchar(255), failed_login_attempts int4, force_password_update boolean, friendly_name varchar(255), keychain text, last_failed_login timestamp, last_password_update timestamp, name varchar(255), protected_password varchar(255), protected_password_bad_format boolean, state varchar(255), domain_id int4, primary key (id));
CREATE TABLE IF NOT EXISTS user_images (id int4 not null, image_type varchar(255), repository_data_id int8, image_id varchar(255), system_user_id int4 not null, primary key (id));
CREATE TABLE IF NOT EXISTS user_onboardings (id int4 not null, nlp_help_center_stage varchar(255), system_user_id int4, primary key (id));
CREATE TABLE IF NOT EXISTS user_prefs (id int4 not null, display_mode varchar(255), is_user_set_timezone boolean, language_id varchar(255), local_timezone_name varchar(255), local_timezone_offset int4, locale_id varchar(255), mark_animation_enabled boolean, prefs bytea, start_page varchar(255), suppress_getting_started_notifications boolean, suspended_data_alert_notification boolean, suspended_subscription_notification boolean, version int4, system_user_id int4, primary key (id));
CREATE TABLE IF NOT EXISTS users (id int4 not null, created_at timestamp, updated_at timestamp, extracts_required boolean, login_at timestamp, luid uuid, row_limit int4, site_id int4, site_role_id int4, storage_limit int4, system_admin_auto boolean, system_user_id int4 not null, primary key (id));
-- Trusted tickets: the given SQL inserts rows without an id, so the id takes the next value of trusted_tickets_id_seq.
CREATE SEQUENCE IF NOT EXISTS trusted_tickets_id_seq start 1 increment 50;
CREATE TABLE IF NOT EXISTS trusted_tickets (id int4 not null default nextval('trusted_tickets_id_seq'), client_ip varchar(255), created_at timestamp, expires_at timestamp, guid varchar(255), hashed_ticket varchar(255), originating_session_id varchar(255), salt varchar(255), site_id int4, ticket varchar(255), user_id int4, username varchar(255), primary key (id));
ALTER TABLE trusted_tickets ALTER COLUMN id SET DEFAULT nextval('trusted_tickets_id_seq');
-- Content that site users own or leave behind (the content services a user deletion reaches); owner_id, creator_id, user_id and recipient_id are site users (users.id).
CREATE TABLE IF NOT EXISTS projects (id serial not null, site_id int4 not null, name varchar(255) not null, owner_id int4 not null, primary key (id));
CREATE TABLE IF NOT EXISTS workbooks (id serial not null, site_id int4 not null, owner_id int4 not null, size int8, thumb_user_id int4, thumb_group_id int4, primary key (id));
CREATE TABLE IF NOT EXISTS datasources (id serial not null, site_id int4 not null, owner_id int4 not null, modified_by_user_id int4, primary key (id));
DO $$ BEGIN ALTER TABLE datasources ADD CONSTRAINT datasources_modified_by_user_id_fkey foreign key (modified_by_user_id) references users on delete set null deferrable; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
CREATE TABLE IF NOT EXISTS sheet_images (id serial not null, workbook_id int4, user_id int4 not null, image bytea, primary key (id));
CREATE TABLE IF NOT EXISTS customized_views (id serial not null, view_id int4, creator_id int4 not null, name varchar(255), primary key (id));
CREATE TABLE IF NOT EXISTS user_default_customized_views (user_id int4 not null, view_id int4 not null, customized_view_id int4 not null, primary key (user_id, view_id));
CREATE TABLE IF NOT EXISTS shared_views (id serial not null, view_id int4, user_id int4 not null, primary key (id));
CREATE TABLE IF NOT EXISTS subscriptions (id serial not null, site_id int4, user_id int4 not null, subject varchar(255), primary key (id));
CREATE TABLE IF NOT EXISTS data_alerts_recipients (data_alert_id int4 not null, recipient_id int4 not null, primary key (data_alert_id, recipient_id));
CREATE TABLE IF NOT EXISTS keychain_entries (id serial not null, user_id int4 not null, name varchar(255), primary key (id));
-- Server-wide settings (GlobalSettingService): one row per stored key of GlobalSetting.Setting, the value as text.
CREATE TABLE IF NOT EXISTS global_settings (name varchar(255) not null, value text, primary key (name));
INSERT INTO global_settings (name, value) VALUES ('enable_guest', 'false') ON CONFLICT (name) DO NOTHING;
-- Symmetric keys of EncryptedAttributesService (base64 AES-256); the newest encrypts, each stored value names its key.
CREATE TABLE IF NOT EXISTS asset_keys (id serial not null, key_data varchar(255) not null, created_at timestamp not null default now(), primary key (id));
-- Blobs of RepositoryService (legacy user images).
CREATE TABLE IF NOT EXISTS repository_data (id bigserial not null, content_type varchar(255), data bytea not null, primary key (id));
-- Groups area: runs after the entity tables (groups).
-- A new group gets its LUID from the database; Group reads it back after the insert.
ALTER TABLE groups ALTER COLUMN luid SET DEFAULT gen_random_uuid();
-- Schedules that background jobs run on; the Active Directory group sync worker reads one by id.
CREATE TABLE IF NOT EXISTS schedules (id serial not null, name varchar(255) not null, priority int4 not null, primary key (id));
-- Background jobs: queued rows that the program's job threads claim (started_at), run and close (completed_at, finish_code 0 = success, 1 = failure, error = its message).
CREATE TABLE IF NOT EXISTS background_jobs (id serial not null, job_type varchar(255) not null, site_id int4, priority int4 not null, serial_collection_id int4, args text not null, notes text, error text, finish_code int4, created_at timestamp not null default now(), started_at timestamp, completed_at timestamp, primary key (id));
-- Async jobs started by a user: progress in percent, notes and detailed status reported by the worker, then the result (succeeded, error).
CREATE TABLE IF NOT EXISTS async_jobs (id serial not null, job_type varchar(255) not null, user_id int4, site_id int4, progress int4 not null default 0, notes text, detailed_status text, succeeded boolean, error text, created_at timestamp not null default now(), completed_at timestamp, primary key (id));
-- Users area: tables no entity creates and the reference rows of a fresh install. Runs after the entity tables (domains, system_users).
-- Site roles (ids of com.elverel.domain.user.SiteRole). Created by hand: SiteRoleDaoJpa unions a row (id, name, licensing_rank, display_name) by position.
CREATE TABLE IF NOT EXISTS site_roles (id int4 not null, name varchar(255) not null, licensing_rank int4 not null, display_name varchar(255) not null, primary key (id));
INSERT INTO site_roles (id, name, licensing_rank, display_name) VALUES (0, 'SiteAdministratorExplorer', 1000, 'Site Administrator Explorer'), (1, 'SupportUser', 300, 'Support User'), (2, 'ExplorerCanPublish', 900, 'Explorer (can publish)'), (3, 'Explorer', 800, 'Explorer'), (7, 'Guest', 200, 'Guest'), (8, 'Unlicensed', 50, 'Unlicensed'), (9, 'Viewer', 500, 'Viewer'), (10, 'Creator', 1050, 'Creator'), (11, 'SiteAdministratorCreator', 1100, 'Site Administrator Creator') ON CONFLICT (id) DO NOTHING;
-- The local authentication domain and the guest system user (ids from the sequences, so they never meet an id the program allocates).
INSERT INTO domains (id, name, short_name, family) SELECT nextval('domains_id_seq'), 'local', 'local', 'local' WHERE NOT EXISTS (SELECT 1 FROM domains WHERE family = 'local');
-- The built-in local account workgroupadmin (system-user id 1 on a fresh install: it takes its id before the guest), renamed _system by
-- initializeInternalSystemUser; its Unlicensed site user on the default site; and the default site's project "Default", which that site user owns.
INSERT INTO system_users (id, name, friendly_name, admin_level, state, force_password_update, domain_id, created_at, updated_at) SELECT nextval('system_users_id_seq'), 'workgroupadmin', 'workgroupadmin', 0, 'active', false, d.id, now(), now() FROM domains d WHERE d.family = 'local' AND NOT EXISTS (SELECT 1 FROM system_users su WHERE su.name IN ('workgroupadmin', '_system') AND su.domain_id = d.id);
INSERT INTO users (id, created_at, updated_at, extracts_required, luid, site_id, site_role_id, system_admin_auto, system_user_id) SELECT nextval('users_id_seq'), now(), now(), true, gen_random_uuid(), s.id, r.id, false, su.id FROM sites s, site_roles r, system_users su JOIN domains d ON d.id = su.domain_id WHERE s.url_namespace = '' AND r.name = 'Unlicensed' AND d.family = 'local' AND su.name IN ('workgroupadmin', '_system') AND NOT EXISTS (SELECT 1 FROM users u WHERE u.system_user_id = su.id AND u.site_id = s.id);
INSERT INTO projects (site_id, name, owner_id) SELECT u.site_id, 'Default', u.id FROM users u JOIN sites s ON s.id = u.site_id JOIN system_users su ON su.id = u.system_user_id JOIN domains d ON d.id = su.domain_id WHERE s.url_namespace = '' AND d.family = 'local' AND su.name IN ('workgroupadmin', '_system') AND NOT EXISTS (SELECT 1 FROM projects p WHERE p.site_id = s.id AND p.name = 'Default');
INSERT INTO system_users (id, name, friendly_name, admin_level, state, force_password_update, domain_id, created_at, updated_at) SELECT nextval('system_users_id_seq'), 'guest', 'Guest', 0, 'active', false, d.id, now(), now() FROM domains d WHERE d.family = 'local' AND NOT EXISTS (SELECT 1 FROM system_users su WHERE su.name = 'guest' AND su.domain_id = d.id);
-- A new system user starts with no failed sign-ins; the lock-out counter adds one per failure.
ALTER TABLE system_users ALTER COLUMN failed_login_attempts SET DEFAULT 0;
-- The All Users group of the default site (a fresh install's; other sites get theirs from createInitialSiteUsersAndGroups).
INSERT INTO groups (id, name, site_id, system, domain_id, luid, created_at, updated_at) SELECT nextval('groups_id_seq'), 'All Users', s.id, true, d.id, gen_random_uuid(), now(), now() FROM sites s, domains d WHERE s.url_namespace = '' AND d.family = 'local' AND NOT EXISTS (SELECT 1 FROM groups g WHERE g.site_id = s.id AND g.system AND g.name = 'All Users');
-- A new identity-migration conflict is an unacknowledged one (discard_identity false).
UPDATE system_user_migration_conflicts SET discard_identity = false WHERE discard_identity IS NULL;
ALTER TABLE system_user_migration_conflicts ALTER COLUMN discard_identity SET DEFAULT false, ALTER COLUMN discard_identity SET NOT NULL;
-- User images: UserImageDaoJpa inserts rows natively without an id, so the id comes from the sequence.
ALTER TABLE user_images ALTER COLUMN id SET DEFAULT nextval('user_images_id_seq');
-- Constraints of the entities (generated)
DO $$ BEGIN ALTER TABLE password_reset_tokens ADD CONSTRAINT UK_cxitw4c8065q8llwkdjewhqri unique (guid); EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE password_reset_tokens ADD CONSTRAINT UK_skrny3kfl3e45if08nsss19rs unique (system_user_id); EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE pkce_tokens ADD CONSTRAINT UK_c9pfo3vjmlm4axqouwqoshpky unique (authorization_code); EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE sessions ADD CONSTRAINT UK_7duqkljggfyt818jpqxw489p9 unique (session_id); EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE site_user_prefs ADD CONSTRAINT UK_g4sr57236vo6sfg0gn7hxvvi unique (user_id); EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE user_images ADD CONSTRAINT UK_f0t7iq223rcoysmg34iruv6ts unique (system_user_id); EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE asset_list_items ADD CONSTRAINT FKpsrk261xfnoon4fd73hgacn0q foreign key (asset_list_id) references asset_lists; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE asset_lists ADD CONSTRAINT FK8c649mfc4u05uvxes1p740m1t foreign key (owner_id) references users; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE groups ADD CONSTRAINT FKkys6iguye9h5fqxyncutwmfmh foreign key (domain_id) references domains; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE pkce_tokens ADD CONSTRAINT FKs6q614v4hfn081aihy6bn00fd foreign key (user_id) references users; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE sessions ADD CONSTRAINT FKruie73rneumyyd1bgo6qw8vjt foreign key (user_id) references users; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
-- A server user's identities and migration conflicts (with their identity data) are deleted with it; an older install's constraints are replaced.
DO $$ DECLARE c record; BEGIN FOR c IN SELECT conrelid::regclass AS tbl, conname FROM pg_constraint WHERE conname IN ('fkpkg7yslro7goupwvg382daut6', 'fkpm08bs3vxhmm8tf8lyynprc5x', 'fk1j3xohmxqy40vls120ctq8msc', 'fkfm1e2o7t1fdqiltj65xbj8igd') AND confdeltype <> 'c' LOOP EXECUTE format('ALTER TABLE %s DROP CONSTRAINT %I', c.tbl, c.conname); END LOOP; END $$;
DO $$ BEGIN ALTER TABLE system_user_identities ADD CONSTRAINT FKpkg7yslro7goupwvg382daut6 foreign key (system_user_id) references system_users on delete cascade; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE system_user_migration_conflicts ADD CONSTRAINT FKpm08bs3vxhmm8tf8lyynprc5x foreign key (duplicate_system_user_id) references system_users on delete cascade; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE system_user_migration_conflicts ADD CONSTRAINT FK1j3xohmxqy40vls120ctq8msc foreign key (system_user_id) references system_users on delete cascade; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE system_user_migration_conflicts_identity_data ADD CONSTRAINT FKfm1e2o7t1fdqiltj65xbj8igd foreign key (migration_conflict_id) references system_user_migration_conflicts on delete cascade; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE system_users ADD CONSTRAINT FKqa5csehh5dngsia9q30ux9gf6 foreign key (domain_id) references domains; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE user_images ADD CONSTRAINT FKhycesnqjh195gkb1hsbgcucxh foreign key (system_user_id) references system_users; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE user_prefs ADD CONSTRAINT FKk5v59n8edpbpr72r4mke11hpp foreign key (system_user_id) references system_users; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
DO $$ BEGIN ALTER TABLE users ADD CONSTRAINT FKbqrjnss4t6u0723vo6as2h204 foreign key (system_user_id) references system_users; EXCEPTION WHEN duplicate_object OR duplicate_table OR invalid_table_definition THEN NULL; END $$;
