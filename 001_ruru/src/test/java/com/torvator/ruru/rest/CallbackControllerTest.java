/*
 * Drives the callback HTTP endpoint end to end on a random port. Each test signs a query with the
 * shared test secret, sends it as a GET, then checks three outputs: the XML answer and its
 * Signature, the pipe-separated text put on callbacks_queue, and the row written to the callbacks
 * table. setUp resets the database, stores one charge under guid-1, reloads the config and empties
 * the queue before each test, so every test starts from the same rows and an empty queue.
 */
package com.torvator.ruru.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvator.ruru.common.sign.Signer;
import com.torvator.ruru.common.test.TestDatabase;
import com.torvator.ruru.common.test.TestLog;
import com.torvator.ruru.oracle.cfg.ConfigManagmentSingleton;

import java.net.URI;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.JMSException;

import oracle.jms.AQjmsFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CallbackControllerTest {

    @LocalServerPort
    private int port;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ConfigManagmentSingleton config;
    private JmsTemplate jms;

    @BeforeEach
    void setUp() throws JMSException {
        jms = new JmsTemplate(AQjmsFactory.getQueueConnectionFactory(null));
        TestDatabase.reset(jdbc, "http://localhost:1");
        TestDatabase.storeCharge(jdbc, "guid-1", "881000150", 0, 0);
        // Runs after reset, so whatever the config singleton selects comes from the freshly
        // inserted rows.
        config.select();
        // drain leaves a 200 ms receive timeout behind, so the longer wait is set afterwards for
        // the controller's message.
        TestDatabase.drain(jms, "callbacks_queue");
        jms.setReceiveTimeout(5000);
    }

    @Test
    void initAnswersSignedQueuesAndStores() {
        String answer = callback("action=init&id=77&externalId=guid-1&code=c1&account=79161234567&amount=150&date=2026-12-18%2001:00:00&params=p");
        assertEquals("0", tag(answer, "ErrorCode"));
        // Signed values in answer order: ErrorCode, description, Amount, Date, ExternalId, an
        // action word, Id.
        assertSigned(answer, "0", "OK", "150", "2026-12-18 01:00:00", "guid-1", "init", "77");
        // Eleven pipe fields: an absent reason travels as the text null, the signature field
        // matches any text without a pipe, and the last field is error code 0.
        assertTrue(queued().matches("init\\|77\\|guid-1\\|c1\\|79161234567\\|150\\|2026-12-18 01:00:00\\|p\\|null\\|[^|]+\\|0"));
        // A query without a reason stores the empty string; msg must start with an XML
        // declaration.
        assertEquals(1, stored("init", "guid-1", ""));
    }

    @Test
    void paymentAnswersSignedQueuesAndStores() {
        String answer = callback("action=payment&id=78&externalId=guid-1&code=c1&account=79161234567&amount=150&date=2026-12-18%2001:05:00&params=p");
        // A payment answer signs "success" where an init answer signs "init".
        assertSigned(answer, "0", "OK", "150", "2026-12-18 01:05:00", "guid-1", "success", "78");
        assertTrue(queued().startsWith("payment|78|guid-1|c1|79161234567|150|2026-12-18 01:05:00|p|null|"));
        assertEquals(1, stored("payment", "guid-1", ""));
    }

    @Test
    void cancelInitAnswersSignedQueuesAndStoresTheReason() {
        String answer = callback("action=cancelinit&id=79&externalId=guid-1&reason=user%20cancelled");
        // A cancelinit answer signs no amount or action word, and its Date comes from the server,
        // so the expected value is read back from the answer itself.
        assertSigned(answer, "0", "OK", tag(answer, "Date"), "guid-1", "79");
        // The percent-encoded reason is queued decoded, while the fields that init carries are the
        // text null.
        assertTrue(queued().matches("cancelinit\\|79\\|guid-1\\|null\\|null\\|null\\|null\\|null\\|user cancelled\\|[^|]+\\|0"));
        assertEquals(1, stored("cancelinit", "guid-1", "user cancelled"));
    }

    @Test
    void unknownActionAnswersSignedErrorAndNeitherQueuesNorStores() {
        String answer = callback("action=refund&id=80&externalId=guid-1");
        assertSigned(answer, "3", "Unknown action");
        // An empty queue is expected here, so a one-second wait is enough before receive returns
        // null.
        jms.setReceiveTimeout(1000);
        assertNull(jms.receive("callbacks_queue"));
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM callbacks", Integer.class));
    }

    @Test
    void errorResponseKeepsTheSecretOutOfTheLog() {
        TestLog log = new TestLog();
        callback("action=refund&id=84&externalId=guid-1");
        String logged = log.stop();
        assertTrue(logged.contains("Unknown action - refund"), logged);
        assertFalse(logged.contains(TestDatabase.SECRET), logged);
    }

    @Test
    void wrongSignatureAnswersInvalidSignature() {
        String query = "action=payment&id=81&externalId=guid-1&amount=150";
        // Signed with a different key, so the server's check against the configured secret fails.
        // The answer is still signed with the real secret, and the callback is still queued with
        // code 1.
        String answer = get(query + "&signature=" + Signer.calcSignatureUrlEncoded(query, "b3RoZXI="));
        // The query has no date, so null fills the Date slot; SignerTest shows that null values
        // add nothing to a signature.
        assertSigned(answer, "1", "Invalid signature", "150", null, "guid-1", "success", "81");
        assertTrue(queued().endsWith("|1"));
    }

    @Test
    void initChecksTheAmountOfTheStoredChargeRequest() {
        // The stored charge's level ends in 000150, matching amount 150, so 1500 gives code 2. A
        // guid with no stored charge gives code 4, and both callbacks are still queued.
        String answer = callback("action=init&id=82&externalId=guid-1&amount=1500");
        assertEquals("2", tag(answer, "ErrorCode"));
        assertTrue(queued().endsWith("|2"));
        answer = callback("action=init&id=83&externalId=guid-unknown&amount=150");
        assertEquals("4", tag(answer, "ErrorCode"));
        assertTrue(queued().endsWith("|4"));
    }

    private String callback(String query) {
        // The signature covers the query without its own pair and is appended URL-encoded.
        return get(query + "&signature=" + Signer.calcSignatureUrlEncoded(query, TestDatabase.SECRET));
    }

    private String get(String query) {
        // URI.create keeps the query as already encoded, so RestTemplate does not encode %20 or
        // the signature a second time.
        return new RestTemplate().getForObject(URI.create("http://localhost:" + port + "/?" + query), String.class);
    }

    private String queued() {
        // String.valueOf turns a receive timeout (null) into the text "null", so a missing message
        // fails the following match instead of throwing.
        return String.valueOf(jms.receiveAndConvert("callbacks_queue"));
    }

    private int stored(String action, String guid, String reason) {
        return jdbc.queryForObject("SELECT count(*) FROM callbacks WHERE action = ? AND guid = ? AND reason = ? AND msg LIKE '<?xml%'",
                Integer.class, action, guid, reason);
    }

    private static void assertSigned(String answer, String... signedValues) {
        // Rebuilds the signature from the expected values in order and compares it with the
        // Signature tag; the full answer becomes the failure message.
        assertTrue(Signer.checkSignature(Arrays.asList(signedValues), TestDatabase.SECRET, tag(answer, "Signature")), answer);
    }

    private static String tag(String xml, String name) {
        // Finds the first element of that name whose content has no nested tag, and returns null
        // when there is none.
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }
}
