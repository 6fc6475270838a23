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
-- The All Users group of the default site (a fresh install's; other sites get theirs from createInitialSiteUsersAndGroups).
INSERT INTO groups (id, name, site_id, system, domain_id, luid, created_at, updated_at) SELECT nextval('groups_id_seq'), 'All Users', s.id, true, d.id, gen_random_uuid(), now(), now() FROM sites s, domains d WHERE s.url_namespace = '' AND d.family = 'local' AND NOT EXISTS (SELECT 1 FROM groups g WHERE g.site_id = s.id AND g.system AND g.name = 'All Users');
