-- Stored data of the Redash stand-in (stubs/src/main/java/stubs/RedashServer.java): its organization,
-- users, saved queries, dashboards with their widgets and visualizations, and the table the queries read.
create table rd_org (slug varchar(40) primary key, version varchar(20), date_format varchar(20));
insert into rd_org values ('acme', '8.0.2', 'DD/MM/YY');

create table rd_user (email varchar(80) primary key, password varchar(40), api_key varchar(40), org varchar(40));
insert into rd_user values ('analyst@acme.test', 's3cret&pw', 'K3yOfAnalyst', 'acme');

create table rd_query (id int primary key, name varchar(80), query_text varchar(1000));
insert into rd_query values
  (7, 'Sales by region', 'select region, sum(amount) as total, count(*) as orders from rd_sales group by region order by region'),
  (8, 'Orders', 'select id, region, product, amount, sold from rd_sales order by id');

create table rd_visualization (id int primary key, query_id int, name varchar(80), type varchar(20), updated_at varchar(40));
insert into rd_visualization values
  (12, 7, 'Revenue per region', 'CHART', '2024-03-01T10:15:00'),
  (13, 8, 'table', 'TABLE', '2024-03-02T08:00:00');

create table rd_dashboard (id int primary key, slug varchar(80), name varchar(80), updated_at varchar(40));
insert into rd_dashboard values (1, 'sales-overview', 'Sales overview', '2024-03-02T09:00:00');

-- a widget shows a visualization or, when it has none, a text
create table rd_widget (id int primary key, dashboard_id int, row_no int, visualization_id int, text varchar(200));
insert into rd_widget values (101, 1, 0, 12, null), (102, 1, 0, null, 'Figures in EUR'), (103, 1, 1, 13, null);

create table rd_sales (id int primary key, region varchar(20), product varchar(40), amount decimal(10,2), sold date);
insert into rd_sales values
  (1, 'north', 'Widget, large', 120.50, '2024-01-05'),
  (2, 'south', 'Gadget', 80.00, '2024-01-07'),
  (3, 'north', 'Gadget', 40.25, '2024-02-11'),
  (4, 'east', 'Widget "mini"', 15.00, '2024-02-20');
