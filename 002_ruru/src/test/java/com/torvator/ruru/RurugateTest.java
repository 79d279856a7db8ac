/*
 * Integration tests of rurugate. Charge requests put on RURU_QUEUE and callback texts put on
 * callbacks_queue are consumed by the running listeners. The tests then watch the outcome in four
 * places: status|ruru_status in the charges table, the preinits and errors tables, the queries
 * seen by a local payment service, and messages on the charge response queue. Processing is
 * asynchronous, so database checks poll with Awaitility for up to 15 seconds and queue reads block
 * for up to 10 seconds. The payment service lives for the whole class, and each test sets its
 * answer before sending.
 */
package com.torvator.ruru;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvator.ruru.common.sign.Signer;
import com.torvator.ruru.common.test.TestDatabase;
import com.torvator.ruru.common.test.TestLog;
import com.torvator.ruru.common.test.TestPaymentService;
import com.torvator.ruru.components.initialization.ConfigManagementSingleton;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import oracle.jms.AQjmsFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;

@SpringBootTest
class RurugateTest {

    private static TestPaymentService payment;

    @Autowired
    @Qualifier("ruruJdbcTemplate")
    private JdbcTemplate jdbc;
    @Autowired
    private ConfigManagementSingleton config;
    private JmsTemplate jms;

    @BeforeAll
    static void startPaymentService() throws Exception {
        payment = new TestPaymentService();
    }

    @AfterAll
    static void stopPaymentService() {
        payment.close();
    }

    @BeforeEach
    void setUp() throws JMSException {
        TestDatabase.reset(jdbc, payment.url());
        // Called after reset so config.init reads this test's payment URL, secret and queue name.
        config.init();
        jms = new JmsTemplate(AQjmsFactory.getQueueConnectionFactory(null));
        TestDatabase.drain(jms, TestDatabase.RESPONSE_QUEUE);
        jms.setReceiveTimeout(10_000);
    }

    @Test
    void chargeRequestIsStoredAndPreinitedWithTheSignedUrl() {
        TestLog log = new TestLog();
        payment.answer(200, "{\"id\":\"ext-1\",\"status_id\":0}");
        jms.convertAndSend("RURU_QUEUE", TestDatabase.chargeRequest("guid-5", "881000150"));
        awaitStatuses("guid-5", "1|0");
        await().atMost(Duration.ofSeconds(15)).until(() -> "ext-1".equals(jdbc.queryForObject("SELECT external_id FROM charges WHERE guid = 'guid-5'", String.class)));
        assertEquals("200", jdbc.queryForObject("SELECT status FROM preinits WHERE guid = 'guid-5'", String.class));
        // The last query is the preinit call. Amount 1.50 comes from level 881000150, the msisdn
        // loses its leading 7, and partner, service and way come from the config rows 1001, 2002
        // and sms.
        String query = payment.queries.get(payment.queries.size() - 1);
        assertTrue(query.startsWith("amount=1.50&partner_id=1001&service_id=2002&order_id=guid-5&way=sms&phonenumber=9161234567&signature="), query);
        // The offset 11 is the length of "&signature="; the value needs two rounds of URL-decoding
        // before it equals calcSignature over the whole query, which leaves the signature pair
        // out.
        String signature = URLDecoder.decode(URLDecoder.decode(query.substring(query.indexOf("&signature=") + 11), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        assertEquals(Signer.calcSignature(query, TestDatabase.SECRET), signature);
        // Nothing logged during the whole request flow may contain the secret.
        assertFalse(log.stop().contains(TestDatabase.SECRET));
    }

    @Test
    void refusedPreinitSendsAnErrorResponse() throws JMSException {
        payment.answer(200, "{\"status_id\":1}");
        jms.convertAndSend("RURU_QUEUE", TestDatabase.chargeRequest("guid-6", "881000150"));
        awaitStatuses("guid-6", "8|7");
        // Error responses carry level, guid, msisdn with the 7 restored, partner, service, short
        // number, then cpa status 1 and the error text.
        assertTrue(response().startsWith("881000150|guid-6|79161234567|partner1|Service One|4444|1|Preinit request was responded with 1|"));
    }

    @Test
    void failedPreinitCallSendsAnErrorResponseAndMarksItSent() throws JMSException {
        payment.answer(500, "{}");
        jms.convertAndSend("RURU_QUEUE", TestDatabase.chargeRequest("guid-7", "881000150"));
        // The response is read first and the statuses polled afterwards; the stored error text
        // starts with the HTTP status 500.
        assertTrue(response().startsWith("881000150|guid-7|79161234567|partner1|Service One|4444|1|Error on executing preinit request|"));
        awaitStatuses("guid-7", "6|7");
        assertTrue(jdbc.queryForObject("SELECT error FROM preinits WHERE guid = 'guid-7'", String.class).startsWith("500"));
    }

    @Test
    void paymentCallbackSendsTheChargeResponse() throws JMSException {
        TestDatabase.storeCharge(jdbc, "guid-8", "881000150", 0, 0);
        // A hand-built callback text in CallbackMessage's field order, with error code 0.
        jms.convertAndSend("callbacks_queue", "payment|77|guid-8|c1|79161234567|150|2026-12-18 01:00:00|p|null|sig|0");
        Message message = jms.receive(TestDatabase.RESPONSE_QUEUE);
        // The service name also travels as the ServiceName JMS property.
        assertEquals("Service One", message.getStringProperty("ServiceName"));
        // Cpa status 0 with an empty error text field.
        assertTrue(((TextMessage) message).getText().startsWith("881000150|guid-8|79161234567|partner1|Service One|4444|0||"));
        awaitStatuses("guid-8", "6|2");
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM charge_responses WHERE guid = 'guid-8' AND cpa_status = 0", Integer.class));
    }

    @Test
    void paymentCallbackIsNotMarkedSentWhenTheResponseQueueIsNotConfigured() {
        TestDatabase.storeCharge(jdbc, "guid-11", "881000150", 0, 0);
        // With the queue row inactive, the response cannot be sent. An error row is written, and
        // during() requires the statuses to stay 3|2 for a full second, so a later change fails
        // the test.
        jdbc.update("UPDATE config SET active = 'N' WHERE name = 'charge_response_queue'");
        config.init();
        jms.convertAndSend("callbacks_queue", "payment|77|guid-11|c1|79161234567|150|2026-12-18 01:00:00|p|null|sig|0");
        awaitError("guid-11", "Exception occurred on sending charge response to jms for guid-11");
        await().during(Duration.ofSeconds(1)).until(() -> "3|2".equals(TestDatabase.statuses(jdbc, "guid-11")));
    }

    @Test
    void malformedCallbackMessageIsRecordedAsAnError() {
        // Only three fields, so processing fails before a guid is known and the error row has an
        // empty guid.
        jms.convertAndSend("callbacks_queue", "init|79|guid-12");
        awaitError("", "Exception on processing callback message");
    }

    @Test
    void cancelInitCallbackSendsAnErrorResponseWithTheReasonAndTheStoredAmount() throws JMSException {
        // The cancelinit callback carries null for the amount, so the 881000250 in the response
        // must come from the stored charge.
        TestDatabase.storeCharge(jdbc, "guid-9", "881000250", 0, 0);
        jms.convertAndSend("callbacks_queue", "cancelinit|78|guid-9|null|null|null|null|null|user cancelled|sig|0");
        assertTrue(response().startsWith("881000250|guid-9|79161234567|partner1|Service One|4444|1|user cancelled|"));
        awaitStatuses("guid-9", "6|3");
    }

    @Test
    void initCallbackUpdatesTheStatusesAndAnErrorCodeMarksTheChargeError() {
        TestDatabase.storeCharge(jdbc, "guid-10", "881000150", 0, 0);
        jms.convertAndSend("callbacks_queue", "init|79|guid-10|c1|79161234567|150|2026-12-18 01:00:00|p|null|sig|0");
        awaitStatuses("guid-10", "2|1");
        // A second init for the same guid with amount 1500 and error code 2 moves the charge to
        // 6|7.
        jms.convertAndSend("callbacks_queue", "init|79|guid-10|c1|79161234567|1500|2026-12-18 01:00:00|p|null|sig|2");
        awaitStatuses("guid-10", "6|7");
    }

    private String response() throws JMSException {
        return ((TextMessage) jms.receive(TestDatabase.RESPONSE_QUEUE)).getText();
    }

    private void awaitError(String guid, String msg) {
        await().atMost(Duration.ofSeconds(15)).until(() -> jdbc.queryForObject("SELECT count(*) FROM errors WHERE guid = ? AND msg = ?", Integer.class, guid, msg) == 1);
    }

    private void awaitStatuses(String guid, String statuses) {
        await().atMost(Duration.ofSeconds(15)).until(() -> statuses.equals(TestDatabase.statuses(jdbc, guid)));
    }
}
