-- Config rows for a run on this machine: the payment service is the stand-in of stubs/ on port 8090.
-- Run after the schema (003_common/src/main/resources/db/ruru-schema.sql).
INSERT INTO config (name, value) VALUES
    ('secret', 'cnVydS1sb2NhbC1zZWNyZXQta2V5'),
    ('partner_id', '1001'),
    ('service_id', '2002'),
    ('way', 'sms'),
    ('widget_url', 'http://localhost:8090/preinit'),
    ('status_url', 'http://localhost:8090/status'),
    ('preinit_tps', '5'),
    ('charge_response_queue', 'charge_response_queue')
ON CONFLICT (name) DO UPDATE SET value = EXCLUDED.value, active = 'Y';
