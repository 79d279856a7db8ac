-- Schema of the ruru services, PostgreSQL dialect. Each package that the services call
-- (CHARGE_PKG, REST_PKG, ERRORS_PKG) is a schema of functions with the same argument names.
-- Statuses are the numeric codes of the enums ChargeProgressStatus and RuruStatus.
-- Functions return the number of rows inserted or updated. Safe to run again.

CREATE TABLE IF NOT EXISTS config (
    name   varchar(100) PRIMARY KEY,
    value  varchar(1000),
    active char(1) NOT NULL DEFAULT 'Y'
);

CREATE TABLE IF NOT EXISTS charges (
    guid         varchar(100) PRIMARY KEY,
    text         varchar(4000) NOT NULL,
    charge_level varchar(50),
    msisdn       varchar(50),
    partner_id   varchar(100),
    service_name varchar(500),
    short_number varchar(50),
    status       numeric NOT NULL,
    ruru_status  numeric NOT NULL,
    external_id  varchar(100),
    created      timestamp NOT NULL DEFAULT now(),
    updated      timestamp NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS charge_responses (
    id           bigserial PRIMARY KEY,
    guid         varchar(100),
    text         varchar(4000),
    charge_level varchar(50),
    msisdn       varchar(50),
    partner_id   varchar(100),
    service_name varchar(500),
    short_number varchar(50),
    cpa_status   numeric,
    cpa_error    varchar(4000),
    tx_ended     numeric,
    created      timestamp NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS status_checks (
    id       bigserial PRIMARY KEY,
    guid     varchar(100),
    url      varchar(4000),
    status   varchar(50),
    response varchar(4000),
    created  timestamp NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS callbacks (
    id      bigserial PRIMARY KEY,
    url     varchar(4000),
    action  varchar(50),
    msg     varchar(4000),
    guid    varchar(100),
    reason  varchar(4000),
    created timestamp NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS preinits (
    id       bigserial PRIMARY KEY,
    guid     varchar(100),
    request  varchar(4000),
    status   varchar(50),
    response varchar(4000),
    error    varchar(4000),
    created  timestamp NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS errors (
    id        bigserial PRIMARY KEY,
    guid      varchar(100),
    msg       varchar(4000),
    exception varchar(4000),
    created   timestamp NOT NULL DEFAULT now()
);

CREATE SCHEMA IF NOT EXISTS charge_pkg;
CREATE SCHEMA IF NOT EXISTS rest_pkg;
CREATE SCHEMA IF NOT EXISTS errors_pkg;

-- A new charge: REQUEST_RECEIVED (0), ruru status WAITING (0).
CREATE OR REPLACE FUNCTION charge_pkg.insert_charge_request(p_text varchar, p_guid varchar, p_charge_level varchar,
        p_msisdn varchar, p_partner_id varchar, p_service_name varchar, p_short_number varchar) RETURNS numeric AS $$
BEGIN
    INSERT INTO public.charges (guid, text, charge_level, msisdn, partner_id, service_name, short_number, status, ruru_status)
    VALUES (p_guid, p_text, p_charge_level, p_msisdn, p_partner_id, p_service_name, p_short_number, 0, 0);
    RETURN 1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION charge_pkg.get_charge_request(OUT c_cursor refcursor, p_guid varchar) AS $$
BEGIN
    OPEN c_cursor FOR SELECT text FROM public.charges WHERE guid = p_guid;
END;
$$ LANGUAGE plpgsql;

-- Charges without a final answer (ruru status WAITING 0, INIT 1 or IN_PROGRESS 6) unchanged for 10 minutes.
CREATE OR REPLACE FUNCTION charge_pkg.get_lost_charges(OUT c_cursor refcursor) AS $$
BEGIN
    OPEN c_cursor FOR SELECT text FROM public.charges
        WHERE ruru_status IN (0, 1, 6) AND updated < now() - interval '10 minutes' ORDER BY updated;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION charge_pkg.update_charge_statuses(p_guid varchar, p_status numeric, p_ruru_status numeric)
        RETURNS numeric AS $$
DECLARE
    updated_rows numeric;
BEGIN
    UPDATE public.charges SET status = p_status, ruru_status = p_ruru_status, updated = now() WHERE guid = p_guid;
    GET DIAGNOSTICS updated_rows = ROW_COUNT;
    RETURN updated_rows;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION charge_pkg.update_charge_status(p_guid varchar, p_status numeric) RETURNS numeric AS $$
DECLARE
    updated_rows numeric;
BEGIN
    UPDATE public.charges SET status = p_status, updated = now() WHERE guid = p_guid;
    GET DIAGNOSTICS updated_rows = ROW_COUNT;
    RETURN updated_rows;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION charge_pkg.set_external_id(p_guid varchar, p_ext_id varchar) RETURNS numeric AS $$
DECLARE
    updated_rows numeric;
BEGIN
    UPDATE public.charges SET external_id = p_ext_id, updated = now() WHERE guid = p_guid;
    GET DIAGNOSTICS updated_rows = ROW_COUNT;
    RETURN updated_rows;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION charge_pkg.insert_charge_response(p_text varchar, p_guid varchar, p_charge_level varchar,
        p_msisdn varchar, p_partner_id varchar, p_service_name varchar, p_short_number varchar, p_cpa_status numeric,
        p_cpa_error varchar, p_tx_ended numeric) RETURNS numeric AS $$
BEGIN
    INSERT INTO public.charge_responses (text, guid, charge_level, msisdn, partner_id, service_name, short_number,
        cpa_status, cpa_error, tx_ended)
    VALUES (p_text, p_guid, p_charge_level, p_msisdn, p_partner_id, p_service_name, p_short_number,
        p_cpa_status, p_cpa_error, p_tx_ended);
    RETURN 1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION charge_pkg.insert_status_check(guid varchar, url varchar, status varchar, response varchar)
        RETURNS numeric AS $$
BEGIN
    INSERT INTO public.status_checks (guid, url, status, response)
    VALUES (insert_status_check.guid, insert_status_check.url, insert_status_check.status, insert_status_check.response);
    RETURN 1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION rest_pkg.insert_callback(url varchar, action varchar, msg varchar, guid varchar, reason varchar)
        RETURNS numeric AS $$
BEGIN
    INSERT INTO public.callbacks (url, action, msg, guid, reason)
    VALUES (insert_callback.url, insert_callback.action, insert_callback.msg, insert_callback.guid, insert_callback.reason);
    RETURN 1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION rest_pkg.insert_preinit(p_guid varchar, p_request varchar, p_status varchar,
        p_response varchar, p_error varchar) RETURNS numeric AS $$
BEGIN
    INSERT INTO public.preinits (guid, request, status, response, error)
    VALUES (p_guid, p_request, p_status, p_response, p_error);
    RETURN 1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION errors_pkg.insert_error(p_guid varchar, p_msg varchar, p_exception varchar)
        RETURNS numeric AS $$
BEGIN
    INSERT INTO public.errors (guid, msg, exception) VALUES (p_guid, p_msg, p_exception);
    RETURN 1;
END;
$$ LANGUAGE plpgsql;
