-- Sample data of the BigQuery stand-in (H2 SQL). Each schema is a dataset of the project, each
-- table or view a table of the dataset; a table comment is its description. Column types map to
-- the service's: BIGINT INTEGER, DOUBLE PRECISION FLOAT, NUMERIC, BOOLEAN, VARCHAR STRING,
-- VARBINARY BYTES, DATE, TIME, TIMESTAMP DATETIME, TIMESTAMP WITH TIME ZONE TIMESTAMP,
-- <type> ARRAY a REPEATED field, ROW(...) a RECORD (give ROW values their exact field types).
CREATE SCHEMA sales;

CREATE TABLE sales.customers (
  id BIGINT NOT NULL,
  name VARCHAR NOT NULL,
  city VARCHAR,
  since DATE
);
COMMENT ON TABLE sales.customers IS 'Customers of the shop';
INSERT INTO sales.customers VALUES
  (1, 'Ada Lovelace', 'London', DATE '2019-03-01'),
  (2, 'Alan Turing', 'Manchester', DATE '2020-07-15'),
  (3, 'Grace Hopper', 'New York', DATE '2021-01-20'),
  (4, 'Edsger Dijkstra', 'Eindhoven', NULL);

CREATE TABLE sales.orders (
  id BIGINT NOT NULL,
  customer_id BIGINT NOT NULL,
  amount NUMERIC(38, 9),
  weight DOUBLE PRECISION,
  paid BOOLEAN,
  placed TIMESTAMP WITH TIME ZONE,
  tags VARCHAR ARRAY,
  address ROW(street VARCHAR, zip VARCHAR)
);
INSERT INTO sales.orders VALUES
  (10, 1, 120.50, 2.5, TRUE, TIMESTAMP WITH TIME ZONE '2023-05-01 09:30:00+00', ARRAY['gift', 'express'], ROW('1 Main St', 'N1')),
  (11, 1, 15.00, 0.3, TRUE, TIMESTAMP WITH TIME ZONE '2023-05-03 14:00:00+00', ARRAY[], NULL),
  (12, 2, 99.99, 1.0, FALSE, TIMESTAMP WITH TIME ZONE '2023-06-11 18:45:10+00', ARRAY['fragile'], ROW('2 Bridge Rd', 'M3')),
  (13, 3, 250.00, 7.25, TRUE, TIMESTAMP WITH TIME ZONE '2023-07-04 08:00:00+00', NULL, ROW('42 Broadway', '10004'));

CREATE VIEW sales.big_orders AS
  SELECT o.id, c.name, o.amount FROM sales.orders o JOIN sales.customers c ON c.id = o.customer_id WHERE o.amount >= 100;
