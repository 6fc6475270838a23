-- Groups area: runs after the entity tables (groups).
-- A new group gets its LUID from the database; Group reads it back after the insert.
ALTER TABLE groups ALTER COLUMN luid SET DEFAULT gen_random_uuid();
-- Schedules that background jobs run on; the Active Directory group sync worker reads one by id.
CREATE TABLE IF NOT EXISTS schedules (id serial not null, name varchar(255) not null, priority int4 not null, primary key (id));
