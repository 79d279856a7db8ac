/*
 * Starts the stand-ins of the hosts that cannot run here: the ActiveMQ broker that oracle.jms.AQjmsFactory
 * hands the services' queues to (aq.broker.url, default tcp://localhost:61616) and the payment service
 * stand-in on port 8090, which reads the secret from the config table with the services' own settings
 * (stubs/local.properties). With "send QUEUE TEXT" or "receive QUEUE" it stands in for the platform
 * outside instead: it puts a text message on a queue of the broker, or prints the next one. With
 * "callback QUERY" it sends the payment service's callback: the query, signed with the config secret,
 * to ruru-rest on port 8080, and prints the answer.
 */
package com.torvator.stubs;

import com.torvator.ruru.common.sign.Signer;

import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;

import oracle.jms.AQjmsFactory;

import org.apache.activemq.broker.BrokerService;

public final class StandIns {

    public static final int PAYMENT_PORT = 8090;

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = new FileReader("stubs/local.properties")) {
            settings.load(reader);
        }
        if (args.length > 1 && args[0].equals("callback")) {
            String query = args[1] + "&signature=" + Signer.calcSignatureUrlEncoded(args[1], secret(settings));
            try (InputStream answer = new URL("http://localhost:8080/?" + query).openStream()) {
                System.out.println(new String(answer.readAllBytes(), StandardCharsets.UTF_8));
            }
            return;
        }
        if (args.length > 1) {
            queue(args);
            return;
        }
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(System.getProperty(AQjmsFactory.BROKER_URL_PROPERTY, AQjmsFactory.DEFAULT_BROKER_URL));
        broker.start();
        new PaymentStandIn(PAYMENT_PORT, () -> secret(settings)).start();
        System.out.println("stand-ins started: broker " + broker.getTransportConnectors().get(0).getPublishableConnectString()
                + ", payment service http://localhost:" + PAYMENT_PORT);
    }

    private static void queue(String[] args) throws JMSException {
        QueueConnection connection = AQjmsFactory.getQueueConnectionFactory(null).createQueueConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue(args[1]);
            if (args[0].equals("send")) {
                session.createProducer(queue).send(session.createTextMessage(args[2]));
            } else {
                Message message = session.createConsumer(queue).receive(5000);
                System.out.println(message == null ? "no message on " + args[1]
                        : ((TextMessage) message).getText() + " ServiceName=" + message.getStringProperty("ServiceName"));
            }
        } finally {
            connection.close();
        }
    }

    private static String secret(Properties settings) {
        try (Connection connection = DriverManager.getConnection(settings.getProperty("ruru.db.url"),
                settings.getProperty("ruru.db.username"), settings.getProperty("ruru.db.password"));
                PreparedStatement select = connection.prepareStatement("SELECT value FROM config WHERE name = ? AND active = 'Y'")) {
            select.setString(1, "secret");
            try (ResultSet rs = select.executeQuery()) {
                return rs.next() ? rs.getString(1) : "";
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the secret from the config table", e);
        }
    }
}
