/*
 * Stand-in for Oracle AQ's JMS factory, which works only against an Oracle database. It hands the
 * services' queue traffic to an ActiveMQ broker instead: system property aq.broker.url, by default
 * the broker that com.torvator.stubs.StandIns starts on this machine.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;

public final class AQjmsFactory {

    public static final String BROKER_URL_PROPERTY = "aq.broker.url";
    public static final String DEFAULT_BROKER_URL = "tcp://localhost:61616";

    private AQjmsFactory() {
    }

    /**
     * The data source names the database whose queues AQ would use; the broker holds them here.
     */
    public static QueueConnectionFactory getQueueConnectionFactory(DataSource dataSource) throws JMSException {
        return new ActiveMQConnectionFactory(System.getProperty(BROKER_URL_PROPERTY, DEFAULT_BROKER_URL));
    }
}
