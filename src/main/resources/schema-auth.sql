-- Trusted tickets: the given SQL inserts rows without an id, so the id takes the next value of trusted_tickets_id_seq.
CREATE SEQUENCE IF NOT EXISTS trusted_tickets_id_seq start 1 increment 50;
CREATE TABLE IF NOT EXISTS trusted_tickets (id int4 not null default nextval('trusted_tickets_id_seq'), client_ip varchar(255), created_at timestamp, expires_at timestamp, guid varchar(255), hashed_ticket varchar(255), originating_session_id varchar(255), salt varchar(255), site_id int4, ticket varchar(255), user_id int4, username varchar(255), primary key (id));
ALTER TABLE trusted_tickets ALTER COLUMN id SET DEFAULT nextval('trusted_tickets_id_seq');
