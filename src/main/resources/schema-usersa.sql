-- User images: UserImageDaoJpa inserts rows natively without an id, so the id comes from the sequence.
ALTER TABLE user_images ALTER COLUMN id SET DEFAULT nextval('user_images_id_seq');
