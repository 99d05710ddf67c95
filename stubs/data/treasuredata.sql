-- Stored data of the Treasure Data stand-in (stubs/src/main/java/stubs/TreasureDataServer.java): the API
-- keys it accepts, its resource pools, and one schema per database with the tables that jobs query.
create table td_api_key (api_key varchar(60) primary key, account varchar(40));
insert into td_api_key values ('4711/0123456789abcdef', 'analytics');

create table td_pool (name varchar(40) primary key);
insert into td_pool values ('adhoc'), ('etl');

create schema web_logs;
create table web_logs.www_access (time bigint, host varchar(40), path varchar(80), code int, size int, agent varchar(80));
insert into web_logs.www_access values
  (1704096000, '10.0.0.1', '/index.html', 200, 5120, 'Mozilla/5.0'),
  (1704096060, '10.0.0.2', '/cart', 200, 2048, 'curl/8.0'),
  (1704096120, '10.0.0.1', '/cart', 500, 0, null),
  (1704096180, '10.0.0.3', '/index.html', 304, 0, 'Mozilla/5.0'),
  (1704096240, '10.0.0.2', '/index.html', 200, 5120, 'curl/8.0');
