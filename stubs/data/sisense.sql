-- Stored data of the Sisense stand-in (stubs/src/main/java/stubs/SisenseServer.java): users, the
-- application's version and license, elasticubes (each a schema of tables), dashboards with their
-- filters, and widgets with the JAQL items of their panels.
create table ss_user (username varchar(80) primary key, password varchar(40));
insert into ss_user values ('admin@example.com', 'Secret#1');

create table ss_app (version varchar(20), license_expired boolean);
insert into ss_app values ('8.2.0.10038', false);

create table ss_datasource (id varchar(60) primary key, title varchar(80), fullname varchar(80), address varchar(40), schema_name varchar(40));
insert into ss_datasource values ('aLOCALHOST_ASALES', 'Sales Cube', 'LocalHost/Sales Cube', 'LocalHost', 'sales_cube');

-- filters: the dashboard's filter items as JSON, replaced by a PATCH
create table ss_dashboard (oid char(24) primary key, title varchar(80), datasource_id varchar(60), filters varchar(4000));
insert into ss_dashboard values ('5f1b2c3d4e5f6a7b8c9d0e1f', 'Sales by country', 'aLOCALHOST_ASALES', '[]');

create table ss_widget (oid char(24) primary key, dashboard_oid char(24), title varchar(80), type varchar(40));
insert into ss_widget values
  ('5f1b2c3d4e5f6a7b8c9d0e20', '5f1b2c3d4e5f6a7b8c9d0e1f', 'Revenue per country', 'chart/column'),
  ('5f1b2c3d4e5f6a7b8c9d0e21', '5f1b2c3d4e5f6a7b8c9d0e1f', 'Notes', 'richtexteditor'),
  ('5f1b2c3d4e5f6a7b8c9d0e22', '5f1b2c3d4e5f6a7b8c9d0e1f', '', 'indicator');

-- members: the values a filter item keeps, comma separated
create table ss_widget_item (widget_oid char(24), panel varchar(20), pos int, dim varchar(80), datatype varchar(20), agg varchar(20), title varchar(80), members varchar(200));
insert into ss_widget_item values
  ('5f1b2c3d4e5f6a7b8c9d0e20', 'categories', 1, '[Orders.Country]', 'text', null, 'Country', null),
  ('5f1b2c3d4e5f6a7b8c9d0e20', 'values', 2, '[Orders.Revenue]', 'numeric', 'sum', 'Total Revenue', null),
  ('5f1b2c3d4e5f6a7b8c9d0e20', 'values', 3, '[Orders.Quantity]', 'numeric', 'avg', 'Average Quantity', null),
  ('5f1b2c3d4e5f6a7b8c9d0e22', 'value', 1, '[Orders.OrderId]', 'numeric', 'count', 'Orders', null);

create schema sales_cube;
create table sales_cube."Orders" ("OrderId" int, "Country" varchar(40), "Category" varchar(40), "Revenue" decimal(10,2), "Quantity" int, "OrderDate" date);
insert into sales_cube."Orders" values
  (1, 'USA', 'Bikes', 1200.00, 2, '2024-01-03'),
  (2, 'USA', 'Helmets', 90.50, 3, '2024-01-09'),
  (3, 'Germany', 'Bikes', 950.00, 1, '2024-02-14'),
  (4, 'France', 'Bikes', 700.00, 1, '2024-02-20'),
  (5, 'Germany', 'Helmets', 45.25, 1, '2024-03-02'),
  (6, 'USA', 'Bikes', 600.00, 1, '2024-03-15');
