/*
 * Spring Boot test of the lost-charge search. Each test stores charges in the reset charge
 * database and sets the reply of the test payment service. It then runs checkLostCharges and
 * checks the stored statuses, the rows written and the message on the response queue. The payment
 * service and one shared JMS connection live for the whole class. The database, the loaded config
 * and the response queue are reset before each test.
 */
package com.torvator.ruru.loss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvator.ruru.common.test.TestDatabase;
import com.torvator.ruru.common.test.TestLog;
import com.torvator.ruru.common.test.TestPaymentService;
import com.torvator.ruru.loss.database.ConfigManagementSingleton;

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
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

@SpringBootTest
class SearchForLostChargesTest {

    private static TestPaymentService payment;
    /** Keeps the in-VM broker up between the sender's connections. */
    private static SingleConnectionFactory broker;

    @Autowired
    @Qualifier("ruruJdbcTemplate")
    private JdbcTemplate jdbc;
    @Autowired
    private ConfigManagementSingleton config;
    @Autowired
    private SearchForLostChargesSingleton search;
    private final JmsTemplate jms = new JmsTemplate(broker);

    @BeforeAll
    static void startPaymentService() throws Exception {
        payment = new TestPaymentService();
        broker = new SingleConnectionFactory(AQjmsFactory.getQueueConnectionFactory(null));
        // Opening one connection up front makes SingleConnectionFactory hold it, so every send and
        // receive of jms reuses it until destroy.
        broker.createConnection();
    }

    @AfterAll
    static void stopPaymentService() {
        payment.close();
        broker.destroy();
    }

    @BeforeEach
    void setUp() {
        // The reset runs before config.init() so that init reads the rows just written, including
        // the payment service URL.
        TestDatabase.reset(jdbc, payment.url());
        config.init();
        // Messages left by an earlier test would otherwise be received by this test's assertions.
        TestDatabase.drain(jms, TestDatabase.RESPONSE_QUEUE);
        jms.setReceiveTimeout(5000);
    }

    @Test
    void paidLostChargeGetsAnOkResponse() throws JMSException {
        TestDatabase.storeCharge(jdbc, "lost", "881000150", 0, 11);
        TestDatabase.storeCharge(jdbc, "recent", "881000150", 0, 5);
        TestDatabase.storeCharge(jdbc, "paid", "881000150", 2, 30);
        payment.answer(200, "{\"status_id\":0,\"status_text\":\"paid\"}");
        // Counted relative to earlier queries, since the payment service lives for the whole
        // class.
        int queriesBefore = payment.queries.size();
        TestLog log = new TestLog();
        search.checkLostCharges();
        assertFalse(log.stop().contains(TestDatabase.SECRET));
        assertEquals(1, payment.queries.size() - queriesBefore);
        // The status query carries partner, service and order id in that order, with the signature
        // last.
        assertTrue(payment.queries.get(payment.queries.size() - 1).startsWith("partner_id=1001&service_id=2002&order_id=lost&signature="));
        // Only 'lost' changes: 'recent' was stored with 5 instead of 11 and 'paid' with status 2,
        // and both keep their stored values.
        assertEquals("6|4", TestDatabase.statuses(jdbc, "lost"));
        assertEquals("0|0", TestDatabase.statuses(jdbc, "recent"));
        assertEquals("0|2", TestDatabase.statuses(jdbc, "paid"));
        assertEquals("200", jdbc.queryForObject("SELECT status FROM status_checks WHERE guid = 'lost'", String.class));
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM charge_responses WHERE guid = 'lost' AND cpa_status = 0", Integer.class));
        Message message = jms.receive(TestDatabase.RESPONSE_QUEUE);
        assertEquals("Service One", message.getStringProperty("ServiceName"));
        // For a paid charge the pipe-separated text has 0 and an empty field, where the failed
        // case carries 1 and the status text.
        assertTrue(((TextMessage) message).getText().startsWith("881000150|lost|79161234567|partner1|Service One|4444|0||"));
    }

    @Test
    void failedLostChargeGetsAnErrorResponseWithTheStatusText() throws JMSException {
        TestDatabase.storeCharge(jdbc, "failed", "881000150", 6, 11);
        payment.answer(200, "{\"status_id\":4,\"status_text\":\"not enough money\"}");
        search.checkLostCharges();
        assertEquals("6|5", TestDatabase.statuses(jdbc, "failed"));
        assertTrue(((TextMessage) jms.receive(TestDatabase.RESPONSE_QUEUE)).getText().startsWith("881000150|failed|79161234567|partner1|Service One|4444|1|not enough money|"));
    }

    @Test
    void lostChargeInProgressGetsNoResponse() {
        TestDatabase.storeCharge(jdbc, "waiting", "881000150", 1, 11);
        payment.answer(200, "{\"status_id\":2,\"status_text\":\"in progress\"}");
        search.checkLostCharges();
        assertEquals("6|6", TestDatabase.statuses(jdbc, "waiting"));
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM charge_responses", Integer.class));
        // A null is expected and receive waits its full timeout for it, so the wait is cut to one
        // second.
        jms.setReceiveTimeout(1000);
        assertNull(jms.receive(TestDatabase.RESPONSE_QUEUE));
    }

    @Test
    void lostChargeUnknownToThePaymentServiceOrWithoutStatusEndsUnknownWithAnErrorRow() {
        TestDatabase.storeCharge(jdbc, "unknown", "881000150", 0, 11);
        payment.answer(404, "{\"status_text\":\"unknown order\"}");
        search.checkLostCharges();
        assertEquals("6|10", TestDatabase.statuses(jdbc, "unknown"));
        assertTrue(jdbc.queryForObject("SELECT msg FROM errors WHERE guid = 'unknown'", String.class).contains("unknown status - 404"));
        // The reply set by answer applies to the next check, so the search runs again, this time
        // for a 200 reply without status_id.
        TestDatabase.storeCharge(jdbc, "nostatus", "881000150", 0, 11);
        payment.answer(200, "{\"status_text\":\"no status\"}");
        search.checkLostCharges();
        assertEquals("6|10", TestDatabase.statuses(jdbc, "nostatus"));
        assertTrue(jdbc.queryForObject("SELECT msg FROM errors WHERE guid = 'nostatus'", String.class).contains("unknown status - null"));
    }
}
