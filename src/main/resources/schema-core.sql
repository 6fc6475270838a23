-- Server-wide settings (GlobalSettingService): one row per stored key of GlobalSetting.Setting, the value as text.
CREATE TABLE IF NOT EXISTS global_settings (name varchar(255) not null, value text, primary key (name));
INSERT INTO global_settings (name, value) VALUES ('enable_guest', 'false') ON CONFLICT (name) DO NOTHING;
-- Symmetric keys of EncryptedAttributesService (base64 AES-256); the newest encrypts, each stored value names its key.
CREATE TABLE IF NOT EXISTS asset_keys (id serial not null, key_data varchar(255) not null, created_at timestamp not null default now(), primary key (id));
-- Blobs of RepositoryService (legacy user images).
CREATE TABLE IF NOT EXISTS repository_data (id bigserial not null, content_type varchar(255), data bytea not null, primary key (id));
