-- Data of the driver's job tests on the BigQuery stand-in: the dataset "shop" of project
-- "test-project" (H2 SQL; see stubs/.../bigquery/sample.sql for the type mapping).
CREATE SCHEMA shop;

CREATE TABLE shop.customers (id BIGINT NOT NULL, name VARCHAR NOT NULL, city VARCHAR);
COMMENT ON TABLE shop.customers IS 'Customers of the shop';
INSERT INTO shop.customers VALUES (1, 'Ada', 'London'), (2, 'Alan', 'Manchester'), (3, 'Grace', 'New York'), (4, 'Edsger', NULL);

CREATE TABLE shop.orders (id BIGINT NOT NULL, customer_id BIGINT NOT NULL, amount NUMERIC(38, 9), paid BOOLEAN);
INSERT INTO shop.orders VALUES (10, 1, 120.50, TRUE), (11, 1, 15.00, TRUE), (12, 2, 99.99, FALSE), (13, 3, 250.00, TRUE),
  (14, 3, 4.50, TRUE), (15, 2, 30.00, TRUE);

-- one row of every column type, and one of NULLs
CREATE TABLE shop.all_types (i BIGINT NOT NULL, f DOUBLE PRECISION, n NUMERIC(38, 9), b BOOLEAN, s VARCHAR, by VARBINARY,
  d DATE, t TIME, dt TIMESTAMP, ts TIMESTAMP WITH TIME ZONE, arr BIGINT ARRAY, rec ROW(x BIGINT, y VARCHAR));
INSERT INTO shop.all_types VALUES (1, 2.5, 12345.678900001, TRUE, 'text', X'CAFE', DATE '2024-02-29', TIME '13:14:15',
  TIMESTAMP '2024-02-29 13:14:15.123456', TIMESTAMP WITH TIME ZONE '2024-02-29 13:14:15.5+00', ARRAY[7, 8, 9], ROW(CAST(5 AS BIGINT), 'five'));
INSERT INTO shop.all_types (i) VALUES (2);

-- 500 rows: several result pages, and the Storage Read API
CREATE TABLE shop.numbers (n BIGINT NOT NULL);
INSERT INTO shop.numbers SELECT x FROM SYSTEM_RANGE(1, 500);

-- changed by the DML test only
CREATE TABLE shop.notes (id BIGINT NOT NULL, text VARCHAR);
