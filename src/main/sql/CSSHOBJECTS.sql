-- The shared object store of SharedObjectClient, in the database named like its user.
-- Columns in the order that its INSERT fills them.
CREATE TABLE IF NOT EXISTS CSSHOBJECTS (
  SHOKEY       VARCHAR(255) NOT NULL,
  SHOGROUP     VARCHAR(255) NOT NULL,
  SHONAMESPACE VARCHAR(255) NOT NULL,
  SHOCREATED   BIGINT       NOT NULL,
  SHOMODIFIED  BIGINT       NOT NULL,
  SHODATA      LONGBLOB,
  PRIMARY KEY (SHOKEY, SHOGROUP, SHONAMESPACE)
);
