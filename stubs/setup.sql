-- Stand-in for the Greenplum-compatible database (not part of the connector): the Greenplum
-- catalogs the connector reads, as real PostgreSQL relations and functions. Idempotent; load as a
-- superuser with: psql -v segments=N -f setup.sql (N primary segments, default 2).
\if :{?segments}
\else
  \set segments 2
\endif
SET client_min_messages = warning;
SET allow_system_table_mods = on;

-- The coordinator (content -1) and the primary segments 0..N-1, all up.
CREATE TABLE IF NOT EXISTS pg_catalog.gp_segment_configuration (
  dbid smallint, content smallint, role "char", preferred_role "char", mode "char", status "char",
  port int, hostname text, address text, datadir text);
BEGIN;
DELETE FROM pg_catalog.gp_segment_configuration;
INSERT INTO pg_catalog.gp_segment_configuration
SELECT k + 2, k, 'p', 'p', CASE WHEN k < 0 THEN 'n' ELSE 's' END, 'u', current_setting('port')::int,
       'localhost', 'localhost', current_setting('data_directory') || CASE WHEN k < 0 THEN '' ELSE '/seg' || k END
FROM generate_series(-1, :segments - 1) k;
COMMIT;

-- How each table is distributed (filled by the driver for CREATE TABLE ... DISTRIBUTED ...).
CREATE TABLE IF NOT EXISTS pg_catalog.gp_distribution_policy (localoid oid, policytype "char", distkey int2[]);
-- No table here is partitioned the Greenplum way.
CREATE TABLE IF NOT EXISTS pg_catalog.pg_partition_rule (parchildrelid oid);

-- Endpoints of the parallel retrieve cursors (filled and updated by the driver).
CREATE SCHEMA IF NOT EXISTS gp_standin;
CREATE TABLE IF NOT EXISTS gp_standin.endpoints (
  gp_segment_id int, auth_token text, cursorname text, sessionid text, hostname text, port int,
  username text, state text, endpointname text);
CREATE OR REPLACE FUNCTION pg_catalog.gp_get_endpoints() RETURNS SETOF gp_standin.endpoints
LANGUAGE sql STABLE AS $$ SELECT * FROM gp_standin.endpoints $$;

-- True once every endpoint of the cursor has been read to its end, false after timeout_sec
-- seconds (a negative timeout waits for ever).
CREATE OR REPLACE FUNCTION pg_catalog.gp_wait_parallel_retrieve_cursor(cursor_name text, timeout_sec int)
RETURNS boolean LANGUAGE plpgsql VOLATILE AS $$
DECLARE
  deadline timestamptz := clock_timestamp() + make_interval(secs => greatest(timeout_sec, 0));
BEGIN
  IF NOT EXISTS (SELECT 1 FROM gp_standin.endpoints e WHERE e.cursorname = cursor_name) THEN
    RAISE EXCEPTION 'cursor "%" does not exist', cursor_name USING ERRCODE = '34000';
  END IF;
  LOOP
    IF NOT EXISTS (SELECT 1 FROM gp_standin.endpoints e
                   WHERE e.cursorname = cursor_name AND e.state <> 'FINISHED') THEN
      RETURN true;
    END IF;
    IF timeout_sec >= 0 AND clock_timestamp() >= deadline THEN
      RETURN false;
    END IF;
    PERFORM pg_sleep(0.05);
  END LOOP;
END $$;

GRANT USAGE, CREATE ON SCHEMA gp_standin TO PUBLIC;
GRANT SELECT, INSERT, UPDATE, DELETE ON gp_standin.endpoints, pg_catalog.gp_distribution_policy TO PUBLIC;
