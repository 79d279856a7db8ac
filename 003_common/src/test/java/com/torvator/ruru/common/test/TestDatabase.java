package com.torvator.ruru.common.test;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;

/**
 * The services' tests run on the test database (schema loaded, see README): this empties its tables
 * and sets the config rows, with the payment service at paymentUrl.
 */
public final class TestDatabase {

    public static final String SECRET = "dGVzdC1zZWNyZXQta2V5";
    public static final String RESPONSE_QUEUE = "charge_response_queue";

    private TestDatabase() {
    }

    public static void reset(JdbcTemplate jdbc, String paymentUrl) {
        jdbc.execute("TRUNCATE config, charges, charge_responses, status_checks, callbacks, preinits, errors");
        String[][] rows = {{"secret", SECRET}, {"partner_id", "1001"}, {"service_id", "2002"}, {"way", "sms"},
                {"widget_url", paymentUrl + "/preinit"}, {"status_url", paymentUrl + "/status"}, {"preinit_tps", "10"},
                {"charge_response_queue", RESPONSE_QUEUE}};
        for (String[] row : rows) {
            jdbc.update("INSERT INTO config (name, value) VALUES (?, ?)", row[0], row[1]);
        }
    }

    /**
     * level|amount|txTime|guid|msisdn|partnerId|smsTitle|smsCpaTitle|smsCpaText|serviceDesc|serviceTitle|sc
     */
    public static String chargeRequest(String guid, String level) {
        return level + "|150|2026-12-18 10:00:00|" + guid + "|79161234567|partner1|title|cpa title|cpa text|desc|Service One|4444";
    }

    /** A stored charge request with the given ruru status, last changed minutesAgo. */
    public static void storeCharge(JdbcTemplate jdbc, String guid, String level, int ruruStatus, int minutesAgo) {
        jdbc.update("INSERT INTO charges (guid, text, charge_level, msisdn, partner_id, service_name, short_number, status, ruru_status, updated)"
                + " VALUES (?, ?, ?, '9161234567', 'partner1', 'Service One', '4444', 0, ?, now() - make_interval(mins => ?))",
                guid, chargeRequest(guid, level), level, ruruStatus, minutesAgo);
    }

    /** Takes what an earlier test left on the queue. */
    public static void drain(JmsTemplate jms, String queue) {
        jms.setReceiveTimeout(200);
        while (jms.receive(queue) != null) {
            // dropped
        }
    }

    /** status|ruru_status of a charge. */
    public static String statuses(JdbcTemplate jdbc, String guid) {
        return jdbc.queryForObject("SELECT status || '|' || ruru_status FROM charges WHERE guid = ?", String.class, guid);
    }
}
