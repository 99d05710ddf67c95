-- The application database's tables that the standalone tools read (SourceDatabase, MDSourceDataBase,
-- WebServiceCollector). Passwords are stored as the crypt tool (util.AES) encrypts them.
CREATE TABLE IF NOT EXISTS jdbc_driver (
  jdbc_driver_id INT PRIMARY KEY,
  class_name VARCHAR(255) NOT NULL,
  aqb_syntax_provider_classname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS source_database_connection (
  source_database_connection_id INT PRIMARY KEY,
  username VARCHAR(255),
  password VARCHAR(1024),
  jdbc_string VARCHAR(1024) NOT NULL,
  report_data_table_access_ind CHAR(1),
  jdbc_driver_id INT NOT NULL
);
CREATE TABLE IF NOT EXISTS web_service_credentials (
  web_service_credentials_id INT PRIMARY KEY,
  username VARCHAR(255),
  password VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS dashboard_element (
  element_id INT PRIMARY KEY,
  web_service_credentials_id INT
);
